/*
 * Sampling thresholds, each carrying a readable label that toString returns in place of the
 * constant name.
 */
package com.torrenex.agent.config.transactions;

public enum SamplingThreshold
{
	NONE("None"),
	SLOW("Slow and more severe"),
	VERY_SLOW("Very slow and more severe"),
	OVERDUE("Overdue");

	private String verbose;

	private SamplingThreshold(String verbose)
	{
		this.verbose = verbose;
	}

	@Override
	public String toString()
	{
		return verbose;
	}

}
