/*
 * Three primary measures for transactions; toString gives the display label, for example COUNT
 * prints as Invocations.
 */
package com.torrenex.data.user.viewsettings;

public enum TransactionPrimaryMeasure {
	
	AVERAGE_TIME ("Average time"),
	COUNT ("Invocations"),
	TOTAL_TIME ("Total time");
	
	private String label;

	private TransactionPrimaryMeasure(String label) {
		this.label = label;
	}
	
	@Override
	public String toString() {
		return label;
	}
	
}
