/*
 * Keeps the JMS probe's settings: a resolver script stored under one script name, and two flags
 * for recording synchronous and asynchronous message calls, both true by default. loadScripts
 * reads the flags from a config node after the base class has loaded its scripts. detach reads the
 * flags back from a DOM method object, and attach writes them to one, passing each flag's default
 * alongside it. equals and hashCode look at the two flags only.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.api.probe.ValueAggregator;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.callback.ObjectDescriber;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

public class JmsConfiguration extends BaseConfig {
	public static final String JMS_RESOLVER_KEY = "jmsResolver";
	public static final String RECORD_SYNCHRONOUS_KEY = "recordSynchronous";
	public static final String RECORD_ASYNCHRONOUS_KEY = "recordAsynchronous";
	private static final boolean DEFAULT_RECORD_SYNCHRONOUS = true;
	private static final boolean DEFAULT_RECORD_ASYNCHRONOUS = true;

	private boolean recordSynchronous = DEFAULT_RECORD_SYNCHRONOUS;
	private boolean recordAsynchronous = DEFAULT_RECORD_ASYNCHRONOUS;

	public ObjectDescriber getResolver() {
		// The cast throws ClassCastException if the script under this key is some other type; a
		// null result passes through unchanged.
		return (ObjectDescriber) loadScript(JMS_RESOLVER_KEY);
	}

	@Override
	public void loadScripts(ConfigNode node) throws IOException {
		super.loadScripts(node);
		// Each current field value is passed as the fallback argument, so a flag starts from its
		// default or an earlier setting rather than a fresh constant; detach below does the same.
		recordSynchronous = node.getBoolean(RECORD_SYNCHRONOUS_KEY, recordSynchronous);
		recordAsynchronous = node.getBoolean(RECORD_ASYNCHRONOUS_KEY, recordAsynchronous);
	}

	@Override
	public void detach(Object domMethod) {
		recordSynchronous = getBooleanAttribute(domMethod, RECORD_SYNCHRONOUS_KEY, recordSynchronous);
		recordAsynchronous = getBooleanAttribute(domMethod, RECORD_ASYNCHRONOUS_KEY, recordAsynchronous);
	}

	@Override
	public void attach(Object domMethod) {
		setBooleanAttributeIfChanged(domMethod, RECORD_SYNCHRONOUS_KEY, recordSynchronous, DEFAULT_RECORD_SYNCHRONOUS);
		setBooleanAttributeIfChanged(domMethod, RECORD_ASYNCHRONOUS_KEY, recordAsynchronous, DEFAULT_RECORD_ASYNCHRONOUS);
	}

	public boolean getRecordSynchronous() {
		return recordSynchronous;
	}

	public void setRecordSynchronous(boolean recordSynchronous) {
		this.recordSynchronous = recordSynchronous;
	}

	public boolean getRecordAsynchronous() {
		return recordAsynchronous;
	}

	public void setRecordAsynchronous(boolean recordAsynchronous) {
		this.recordAsynchronous = recordAsynchronous;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		JmsConfiguration that = (JmsConfiguration) o;

		if (recordAsynchronous != that.recordAsynchronous) return false;
		if (recordSynchronous != that.recordSynchronous) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Example: synchronous true and asynchronous false give 31 * 1 + 0 = 31, and both true
		// give 32.
		int result = (recordSynchronous ? 1 : 0);
		result = 31 * result + (recordAsynchronous ? 1 : 0);
		return result;
	}

	@Override
	public String[] getScriptNames() {
		return new String[] { JMS_RESOLVER_KEY };
	}

	@Override
	public String[] getChildNames(String scriptName) {
		// getChildNames, getDependencies, getEntryClass and getWrapperClass ignore scriptName, so
		// every script name gets the same answers; ObjectDescriber as the wrapper class matches
		// the cast in getResolver.
		return new String[] { ValueAggregator.class.getName(), Object.class.getName() };
	}

	@Override
	public String[] getDependencies(String scriptName) {
		return new String[] { "scriptContext", "message" };
	}

	@Override
	public Class getEntryClass(String scriptName) {
		return String.class;
	}

	@Override
	public Class getWrapperClass(String scriptName) {
		return ObjectDescriber.class;
	}
}
