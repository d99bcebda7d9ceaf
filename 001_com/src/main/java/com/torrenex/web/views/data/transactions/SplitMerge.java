/*
 * Split and merge choices, each reporting its display label through toString.
 */
package com.torrenex.web.views.data.transactions;

public enum SplitMerge
{
	SPLIT("Split"), MERGE("Merge");

	private String label;
	
	private SplitMerge(String label)
	{
		this.label = label;
	}

	@Override
	public String toString()
	{
		return label;
	}
}
