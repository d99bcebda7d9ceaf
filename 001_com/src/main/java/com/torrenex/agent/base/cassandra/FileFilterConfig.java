/*
 * Holds one script, the file filter under the key "fileFilter", which the base class loads and
 * getFileFilter hands back as a StringCheck. The overrides describe that script to the base class:
 * it takes "scriptContext" and "path" as dependencies, yields a boolean and is wrapped as a
 * StringCheck. FileIoInterceptor reads the filter when its configuration is set.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.api.probe.ValueAggregator;
import com.torrenex.agent.base.callback.StringCheck;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

public class FileFilterConfig extends BaseConfig {

	public static final String FILE_FILTER_KEY = "fileFilter";

	/**
	 * Casts whatever loadScript returns for the key; FileIoInterceptor treats a null filter as
	 * accepting every path.
	 */
	public StringCheck getFileFilter() {
		return (StringCheck) loadScript(FILE_FILTER_KEY);
	}
	@Override
	public void loadScripts(ConfigNode config) throws IOException {
		super.loadScripts(config);
	}

	@Override
	public void attach(Object coder) {
	}

	@Override
	public void detach(Object decoder) {
	}

	/**
	 * The class has no fields of its own to compare, so any two instances of exactly this class
	 * are equal, and hashCode returns a constant to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	@Override
	public String[] getScriptNames() {
		return new String[] { FILE_FILTER_KEY };
	}

	@Override
	public String[] getChildNames(String fieldName) {
		return new String[] { ValueAggregator.class.getName(), String.class.getName() };
	}

	@Override
	public String[] getDependencies(String fieldName) {
		return new String[] { "scriptContext", "path" };
	}

	@Override
	public Class getEntryClass(String fieldName) {
		return boolean.class;
	}

	@Override
	public Class getWrapperClass(String fieldName) {
		return StringCheck.class;
	}
}
