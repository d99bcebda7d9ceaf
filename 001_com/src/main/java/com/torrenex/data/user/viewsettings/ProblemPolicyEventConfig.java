/*
 * Holds the dashboard setup for one policy event type: whether it is selected, plus absolute and
 * percentage thresholds that stay zero until set. DashboardSettings builds one of these for each
 * entry of ALL_POLICY_TYPES to form its default list, and policyEventType is null until
 * setPolicyEventType is called.
 */
package com.torrenex.data.user.viewsettings;

import com.torrenex.agent.config.transactions.PolicyEventType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ProblemPolicyEventConfig implements Serializable {
	
	/**
	 * Four types in a fixed order, which sets the order of the default dashboard list;
	 * Arrays.asList gives a fixed-size list, so add or remove on it throws
	 * UnsupportedOperationException.
	 */
	public static final List<PolicyEventType> ALL_POLICY_TYPES = Arrays.asList(PolicyEventType.OVERDUE, PolicyEventType.ERROR, PolicyEventType.VERY_SLOW, PolicyEventType.SLOW);
	
	private PolicyEventType policyEventType;
	private boolean selected = false;
	private int absoluteThreshold = 0;
	private int percentageThreshold = 0;
	
	public PolicyEventType getPolicyEventType() {
		return policyEventType;
	}
	
	public void setPolicyEventType(PolicyEventType policyEventType) {
		this.policyEventType = policyEventType;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getAbsoluteThreshold() {
		return absoluteThreshold;
	}
	
	public void setAbsoluteThreshold(int absoluteThreshold) {
		this.absoluteThreshold = absoluteThreshold;
	}
	
	public int getPercentageThreshold() {
		return percentageThreshold;
	}
	
	public void setPercentageThreshold(int percentageThreshold) {
		this.percentageThreshold = percentageThreshold;
	}
	
}
