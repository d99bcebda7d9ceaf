/*
 * Extends UnclosedConfig with three boolean flags, stored under the keys below, which default to
 * false, false and true. loadScripts, detach and attach each handle the superclass first and then
 * read or write the three flags. equals and hashCode fold the superclass result in with the flags.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

public class SqlConfiguration extends UnclosedConfig {
	/**
	 * These keys are the names looked up in the config node and in DOM attributes, so changing one
	 * changes which stored setting is read.
	 */
	private static final String PREPARED_PARAMETERS_KEY = "preparedStatementParameters";
	private static final String REPLACE_LITERALS_KEY = "replaceUnpreparedLiterals";
	private static final String KEEP_LITERALS_KEY = "keepLiteralsForEvents";
	private static final boolean DEFAULT_PREPARED_PARAMETERS = false;
	private static final boolean DEFAULT_REPLACE_LITERALS = false;
	/**
	 * The defaults initialize the fields and are also passed in attach as the reference value for
	 * each flag.
	 */
	private static final boolean DEFAULT_KEEP_LITERALS = true;

	private boolean preparedStatementParameters = DEFAULT_PREPARED_PARAMETERS;
	private boolean replaceUnpreparedLiterals = DEFAULT_REPLACE_LITERALS;
	private boolean keepLiteralsForEvents = DEFAULT_KEEP_LITERALS;

	public boolean getPreparedStatementParameters() {
		return preparedStatementParameters;
	}

	public void setPreparedStatementParameters(boolean preparedStatementParameters) {
		this.preparedStatementParameters = preparedStatementParameters;
	}

	public boolean getReplaceUnpreparedLiterals() {
		return replaceUnpreparedLiterals;
	}

	public void setReplaceUnpreparedLiterals(boolean replaceUnpreparedLiterals) {
		this.replaceUnpreparedLiterals = replaceUnpreparedLiterals;
	}

	public boolean getKeepLiteralsForEvents() {
		return keepLiteralsForEvents;
	}

	public void setKeepLiteralsForEvents(boolean keepLiteralsForEvents) {
		this.keepLiteralsForEvents = keepLiteralsForEvents;
	}

	@Override
	public void loadScripts(ConfigNode node) throws IOException {
		super.loadScripts(node);
		// Each current value is passed as the fallback argument, so a flag starts from its default
		// or an earlier load.
		preparedStatementParameters = node.getBoolean(PREPARED_PARAMETERS_KEY, preparedStatementParameters);
		replaceUnpreparedLiterals = node.getBoolean(REPLACE_LITERALS_KEY, replaceUnpreparedLiterals);
		keepLiteralsForEvents = node.getBoolean(KEEP_LITERALS_KEY, keepLiteralsForEvents);
	}

	@Override
	public void detach(Object domMethod) {
		super.detach(domMethod);
		preparedStatementParameters = getBooleanAttribute(domMethod, PREPARED_PARAMETERS_KEY, preparedStatementParameters);
		replaceUnpreparedLiterals = getBooleanAttribute(domMethod, REPLACE_LITERALS_KEY, replaceUnpreparedLiterals);
		keepLiteralsForEvents = getBooleanAttribute(domMethod, KEEP_LITERALS_KEY, keepLiteralsForEvents);
	}

	@Override
	public void attach(Object domMethod) {
		super.attach(domMethod);
		setBooleanAttributeIfChanged(domMethod, PREPARED_PARAMETERS_KEY, preparedStatementParameters, DEFAULT_PREPARED_PARAMETERS);
		setBooleanAttributeIfChanged(domMethod, REPLACE_LITERALS_KEY, replaceUnpreparedLiterals, DEFAULT_REPLACE_LITERALS);
		setBooleanAttributeIfChanged(domMethod, KEEP_LITERALS_KEY, keepLiteralsForEvents, DEFAULT_KEEP_LITERALS);
	}

	@Override
	public boolean equals(Object o) {
		// The three flags and UnclosedConfig's are compared, not state held by BaseConfig. The
		// getClass check means a subclass instance never equals this class.
		if (this == o) return true;
		if (!super.equals(o)) return false;

		SqlConfiguration that = (SqlConfiguration) o;

		if (preparedStatementParameters != that.preparedStatementParameters) return false;
		if (replaceUnpreparedLiterals != that.replaceUnpreparedLiterals) return false;
		if (keepLiteralsForEvents != that.keepLiteralsForEvents) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Must use the same fields as equals.
		int result = 31 * super.hashCode() + (preparedStatementParameters ? 1 : 0);
		// Example: with flags false, false, true and super.hashCode() = h, the result is ((31h +
		// 0) * 31 + 0) * 31 + 1 = 29791h + 1, in int arithmetic that can wrap.
		result = 31 * result + (replaceUnpreparedLiterals ? 1 : 0);
		result = 31 * result + (keepLiteralsForEvents ? 1 : 0);
		return result;
	}
}
