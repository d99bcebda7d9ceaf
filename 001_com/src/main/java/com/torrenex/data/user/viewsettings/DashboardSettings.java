/*
 * Holds a user's dashboard choices as a serializable bean: the primary transaction measure, the
 * chosen sparkline IDs, and which problem-policy event types are selected and how they are
 * measured. Every field gets a default when the object is constructed, so a fresh instance can be
 * used without calling any setter. The getters return the stored lists themselves, so a caller
 * that changes a returned list changes these settings directly.
 */
package com.torrenex.data.user.viewsettings;

import com.torrenex.agent.config.transactions.PolicyEventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DashboardSettings implements Serializable {
	
	private TransactionPrimaryMeasure transactionPrimaryMeasure = TransactionPrimaryMeasure.AVERAGE_TIME;
	private List<String> sparklineIds = new ArrayList<String>();
	private boolean defaultSparklineTypes = true;
	
	/**
	 * Built for each instance by createDefaultProblemPolicyEvents, so separate settings objects
	 * never share one list of configs.
	 */
	private List<ProblemPolicyEventConfig> problemPolicyEventTypes = createDefaultProblemPolicyEvents();
	private ProblemPolicyPrimaryMeasure problemPolicyPrimaryMeasure = ProblemPolicyPrimaryMeasure.ABSOLUTE;
	
	public TransactionPrimaryMeasure getTransactionPrimaryMeasure() {
		return transactionPrimaryMeasure;
	}
	
	public void setTransactionPrimaryMeasure(TransactionPrimaryMeasure transactionPrimaryMeasure) {
		this.transactionPrimaryMeasure = transactionPrimaryMeasure;
	}
	
	public List<String> getSparklineIds() {
		return sparklineIds;
	}
	
	public void setSparklineIds(List<String> sparklineIds) {
		this.sparklineIds = sparklineIds;
	}
	
	public boolean isDefaultSparklineTypes() {
		return defaultSparklineTypes;
	}
	
	public void setDefaultSparklineTypes(boolean defaultSparklineTypes) {
		this.defaultSparklineTypes = defaultSparklineTypes;
	}
	
	public List<ProblemPolicyEventConfig> getProblemPolicyEventTypes() {
		return problemPolicyEventTypes;
	}
	
	public void setProblemPolicyEventTypes(List<ProblemPolicyEventConfig> problemPolicyEventTypes) {
		this.problemPolicyEventTypes = problemPolicyEventTypes;
	}
	
	public ProblemPolicyPrimaryMeasure getProblemPolicyPrimaryMeasure() {
		return problemPolicyPrimaryMeasure;
	}
	
	public void setProblemPolicyPrimaryMeasure(ProblemPolicyPrimaryMeasure problemPolicyPrimaryMeasure) {
		this.problemPolicyPrimaryMeasure = problemPolicyPrimaryMeasure;
	}
	
	private List<ProblemPolicyEventConfig> createDefaultProblemPolicyEvents() {
		List<ProblemPolicyEventConfig> result = new ArrayList<ProblemPolicyEventConfig>();
		for (PolicyEventType eventType: ProblemPolicyEventConfig.ALL_POLICY_TYPES) {
			ProblemPolicyEventConfig cfg = new ProblemPolicyEventConfig();
			// Each type in ALL_POLICY_TYPES starts out selected except SLOW, so the default list
			// has OVERDUE, ERROR and VERY_SLOW on and SLOW off.
			cfg.setSelected(eventType != PolicyEventType.SLOW);
			cfg.setPolicyEventType(eventType);
			result.add(cfg);
		}
		return result;
	}
	
}
