/*
 * Declares access to a discard flag, a Policy, and methods that initialize and return a
 * PolicyEvaluator.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.sampling2.PolicyEvaluator;

public interface PolicyDef
{
	boolean isDiscard();
	
	void setDiscard(boolean discard);
	
	Policy getPolicy();
	
	void setPolicy(Policy policy);
	
	PolicyEvaluator initPolicyHandler();
	
	PolicyEvaluator getPolicyHandler();
}
