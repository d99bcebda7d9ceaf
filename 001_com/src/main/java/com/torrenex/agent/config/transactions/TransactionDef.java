package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.sampling2.PolicyEvaluator;
import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A transaction definition: which invocations are transactions, how they are named, and the policy
 * that classifies them, with optional specializations for selected transaction names.
 */
public abstract class TransactionDef extends AbstractXmlBean implements PolicyDef, ProtocolMessage {

	/**
	 * Returned by findPolicyDef when a discarding specialization matches the name.
	 */
	public static final PolicyDef DISCARD_POLICY_DEF = createDiscardPolicyDef();

	private boolean discard = false;
	private TransactionNaming naming = new TransactionNaming();
	private Policy policy = createPolicy();
	private List<PolicySubDef> policySubDefs = new ArrayList<>();
	private transient PolicyEvaluator policyHandler;

	private static PolicyDef createDiscardPolicyDef() {
		PolicySubDef policyDef = new PolicySubDef();
		policyDef.setDiscard(true);
		return policyDef;
	}

	public abstract TransactionType getTransactionType();

	/**
	 * The name shown for the definition when the user gives none.
	 */
	public abstract String getAutomaticName();

	/**
	 * The name shown for the definition in the configuration; a definition holds no name of its
	 * own, so this is the automatic name.
	 */
	public String getDisplayName() {
		return getAutomaticName();
	}

	protected Policy createPolicy() {
		return new Policy();
	}

	/**
	 * Fills a definition the user creates with its default naming; decoded definitions keep
	 * theirs.
	 */
	public void initDefault() {
	}

	@Override
	public boolean isDiscard() {
		return discard;
	}

	@Override
	public void setDiscard(boolean discard) {
		boolean oldValue = this.discard;
		this.discard = discard;
		fireBeanChanged(oldValue, discard);
	}

	@BeanAccessor
	public TransactionNaming getNaming() {
		return naming;
	}

	@BeanAccessor
	public void setNaming(TransactionNaming naming) {
		TransactionNaming oldValue = this.naming;
		this.naming = naming;
		fireBeanChanged(oldValue, naming);
	}

	@Override
	public Policy getPolicy() {
		return policy;
	}

	@Override
	public void setPolicy(Policy policy) {
		Policy oldValue = this.policy;
		this.policy = policy;
		fireBeanChanged(oldValue, policy);
	}

	@BeanAccessor
	public List<PolicySubDef> getPolicySubDefs() {
		return policySubDefs;
	}

	@BeanAccessor
	public void setPolicySubDefs(List<PolicySubDef> policySubDefs) {
		List<PolicySubDef> oldValue = this.policySubDefs;
		this.policySubDefs = policySubDefs;
		fireBeanChanged(oldValue, policySubDefs);
	}

	public boolean isPolicyActive() {
		return policy.isActive();
	}

	public boolean isNamingActive() {
		return naming.isActive();
	}

	/**
	 * The group used when reentries are inhibited by group; only DevOps definitions have one.
	 */
	public String getUsedGroup() {
		return null;
	}

	/**
	 * The first specialization whose filter matches the name, DISCARD_POLICY_DEF if that one
	 * discards, or this definition when none matches.
	 */
	public PolicyDef findPolicyDef(String transactionName) {
		for (PolicySubDef policySubDef : policySubDefs) {
			if (policySubDef.matches(transactionName)) {
				return policySubDef.isDiscard() ? DISCARD_POLICY_DEF : policySubDef;
			}
		}
		return this;
	}

	/**
	 * Builds the evaluators of this definition and of its specializations.
	 */
	@Override
	public PolicyEvaluator initPolicyHandler() {
		for (PolicySubDef policySubDef : policySubDefs) {
			policySubDef.initPolicyHandler();
		}
		policyHandler = new PolicyEvaluator(policy);
		return policyHandler;
	}

	@Override
	public PolicyEvaluator getPolicyHandler() {
		return policyHandler;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		discard = in.readBoolean();
		naming.read(context, in);
		policy.read(context, in);
		policySubDefs.clear();
		ListStreams.readList(context, in, policySubDefs);
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeBoolean(discard);
		naming.write(context, out);
		policy.write(context, out);
		ListStreams.writeList(context, out, policySubDefs);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}
}
