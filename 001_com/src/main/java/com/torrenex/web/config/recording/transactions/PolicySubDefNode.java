package com.torrenex.web.config.recording.transactions;

import com.torrenex.agent.config.transactions.ComparisonType;
import com.torrenex.agent.config.transactions.ComparisonTypeContainer;
import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.agent.config.transactions.PolicySubDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;

/**
 * Tree node for a policy specialization: the forms edit it like a definition, and each property
 * goes to the wrapped PolicySubDef, which is stored in its parent definition.
 */
public class PolicySubDefNode extends TransactionDef implements ComparisonTypeContainer {

	private final PolicySubDef policySubDef;
	private final TransactionDef transactionDef;

	public PolicySubDefNode(PolicySubDef policySubDef, TransactionDef transactionDef) {
		this.policySubDef = policySubDef;
		this.transactionDef = transactionDef;
	}

	public PolicySubDef getPolicySubDef() {
		return policySubDef;
	}

	/**
	 * @return the definition the specialization belongs to
	 */
	public TransactionDef getTransactionDef() {
		return transactionDef;
	}

	public String getFilter() {
		return policySubDef.getFilter();
	}

	public void setFilter(String filter) {
		policySubDef.setFilter(filter);
	}

	@Override
	public ComparisonType getComparisonType() {
		return policySubDef.getComparisonType();
	}

	@Override
	public void setComparisonType(ComparisonType comparisonType) {
		policySubDef.setComparisonType(comparisonType);
	}

	public boolean isWildcardCommaSeparated() {
		return policySubDef.isWildcardCommaSeparated();
	}

	public void setWildcardCommaSeparated(boolean wildcardCommaSeparated) {
		policySubDef.setWildcardCommaSeparated(wildcardCommaSeparated);
	}

	@Override
	public boolean isDiscard() {
		return policySubDef.isDiscard();
	}

	@Override
	public void setDiscard(boolean discard) {
		policySubDef.setDiscard(discard);
	}

	@Override
	public Policy getPolicy() {
		return policySubDef.getPolicy();
	}

	@Override
	public void setPolicy(Policy policy) {
		policySubDef.setPolicy(policy);
	}

	@Override
	public TransactionType getTransactionType() {
		return transactionDef.getTransactionType();
	}

	@Override
	public String getAutomaticName() {
		return policySubDef.getFilter();
	}
}
