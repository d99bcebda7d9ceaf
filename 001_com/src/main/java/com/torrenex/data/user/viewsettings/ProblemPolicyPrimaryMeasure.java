/*
 * Two primary-measure choices for problem policies; toString returns the display label, not the
 * constant name.
 */
package com.torrenex.data.user.viewsettings;

public enum ProblemPolicyPrimaryMeasure {
	
	ABSOLUTE ("Invocation counts"),
	PERCENTAGE ("Percentages");
	
	private String label;

	private ProblemPolicyPrimaryMeasure(String label) {
		this.label = label;
	}
	
	@Override
	public String toString() {
		return label;
	}
	
}
