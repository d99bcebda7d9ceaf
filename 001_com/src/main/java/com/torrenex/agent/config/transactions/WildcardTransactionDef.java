package com.torrenex.agent.config.transactions;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.config.transactions.naming.TextElement;
import com.torrenex.agent.filter.wildcard.WildcardConverter;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Transaction definition that selects names (URLs or class names) by a wildcard or regex filter.
 * A wildcard class filter may list several wildcards separated by commas.
 */
public abstract class WildcardTransactionDef extends TransactionDef implements ComparisonTypeContainer {

	private ComparisonType comparisonType = ComparisonType.WILDCARD;
	private transient Pattern pattern;

	/**
	 * The filter text the user entered.
	 */
	protected abstract String getFilter();

	/**
	 * URL filters keep '?' and ',' literal.
	 */
	protected boolean isUrlMatcher() {
		return false;
	}

	/**
	 * Whether some naming element reads capture groups of the match.
	 */
	protected boolean needsRegexGroup() {
		return false;
	}

	@Override
	public String getAutomaticName() {
		return getFilter();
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
	 * Whether the filter matches every name, so that no name needs to be tested.
	 */
	public boolean isMatchesAll() {
		String filter = getFilter().trim();
		return filter.equals(comparisonType == ComparisonType.WILDCARD ? "*" : ".*");
	}

	public boolean matches(String name) {
		return matchesWithMatcher(name) != null;
	}

	/**
	 * The matcher of a name that the whole filter matches, for naming elements that read its
	 * groups; null when the name does not match.
	 */
	public Matcher matchesWithMatcher(String name) {
		Matcher matcher = getPattern().matcher(name);
		return matcher.matches() ? matcher : null;
	}

	private Pattern getPattern() {
		Pattern pattern = this.pattern;
		if (pattern == null) {
			String filter = getFilter();
			String regex = filter;
			if (comparisonType == ComparisonType.WILDCARD) {
				regex = isUrlMatcher() ? WildcardConverter.toRegex(filter, false) : WildcardConverter.toRegexList(filter, true);
			}
			pattern = this.pattern = Pattern.compile(regex);
		}
		return pattern;
	}

	/**
	 * Any property change may change the filter, so the pattern is compiled again on next use.
	 */
	@Override
	public void beanChanged() {
		super.beanChanged();
		pattern = null;
	}

	/**
	 * Appends the elements that need no environment.
	 */
	protected static void commonAppendTransactionName(NamingElement element, StringBuilder builder) throws EnvironmentException {
		if (element instanceof TextElement) {
			((TextElement) element).appendName(builder);
		} else {
			throw new EnvironmentException(element.getDisplayName() + " is not available for this transaction type");
		}
	}

	/**
	 * Logs an element that could not be resolved; index counts the elements from 1.
	 */
	protected static void handleEnvironmentException(EnvironmentException e, Object environment, int index) {
		AgentConstants.log("naming element " + index + " could not be resolved for " + environment + ": " + e.getMessage());
	}

	@Override
	public void read(ProtocolContext context, DataInputStream in) throws IOException {
		super.read(context, in);
		comparisonType = ComparisonType.valueOf(in.readUTF());
		pattern = null;
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream out) throws IOException {
		super.write(context, out);
		out.writeUTF(comparisonType.name());
	}
}
