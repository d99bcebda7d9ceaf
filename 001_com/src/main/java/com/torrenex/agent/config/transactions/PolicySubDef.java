package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.filter.wildcard.WildcardConverter;
import com.torrenex.agent.sampling2.PolicyEvaluator;
import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * A policy specialization: transactions of the parent definition whose names match the filter
 * are discarded or get this policy instead of the parent's.
 */
public class PolicySubDef extends AbstractXmlBean implements PolicyDef, ComparisonTypeContainer, ProtocolMessage {

	private String filter = "";
	private ComparisonType comparisonType = ComparisonType.WILDCARD;
	private boolean wildcardCommaSeparated = false;
	private boolean discard = false;
	private Policy policy = new Policy();
	private transient Pattern pattern;
	private transient PolicyEvaluator policyHandler;

	public PolicySubDef() {
	}

	/**
	 * Starts with the kind of policy the parent definition uses.
	 */
	public PolicySubDef(TransactionDef parent) {
		policy = parent.createPolicy();
	}

	@BeanAccessor
	public String getFilter() {
		return filter;
	}

	@BeanAccessor
	public void setFilter(String filter) {
		String oldValue = this.filter;
		this.filter = filter;
		fireBeanChanged(oldValue, filter);
	}

	@Override
	public ComparisonType getComparisonType() {
		return comparisonType;
	}

	@Override
	public void setComparisonType(ComparisonType comparisonType) {
		ComparisonType oldValue = this.comparisonType;
		this.comparisonType = comparisonType;
		fireBeanChanged(oldValue, comparisonType);
	}

	/**
	 * With this set, a wildcard filter holds several wildcards separated by commas.
	 */
	@BeanAccessor
	public boolean isWildcardCommaSeparated() {
		return wildcardCommaSeparated;
	}

	@BeanAccessor
	public void setWildcardCommaSeparated(boolean wildcardCommaSeparated) {
		boolean oldValue = this.wildcardCommaSeparated;
		this.wildcardCommaSeparated = wildcardCommaSeparated;
		fireBeanChanged(oldValue, wildcardCommaSeparated);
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

	@Override
	public PolicyEvaluator initPolicyHandler() {
		policyHandler = new PolicyEvaluator(policy);
		return policyHandler;
	}

	@Override
	public PolicyEvaluator getPolicyHandler() {
		return policyHandler;
	}

	public boolean matches(String name) {
		Pattern pattern = this.pattern;
		if (pattern == null) {
			String regex = filter;
			if (comparisonType == ComparisonType.WILDCARD) {
				regex = wildcardCommaSeparated ? WildcardConverter.toRegexList(filter, false) : WildcardConverter.toRegex(filter, false);
			}
			pattern = this.pattern = Pattern.compile(regex);
		}
		return pattern.matcher(name).matches();
	}

	@Override
	public void beanChanged() {
		super.beanChanged();
		pattern = null;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		filter = in.readUTF();
		comparisonType = ComparisonType.valueOf(in.readUTF());
		wildcardCommaSeparated = in.readBoolean();
		discard = in.readBoolean();
		policy = (Policy) ListStreams.readMessage(context, in);
		pattern = null;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		out.writeUTF(filter);
		out.writeUTF(comparisonType.name());
		out.writeBoolean(wildcardCommaSeparated);
		out.writeBoolean(discard);
		ListStreams.writeMessage(context, out, policy);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}
}
