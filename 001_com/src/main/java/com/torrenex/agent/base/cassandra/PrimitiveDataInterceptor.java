/*
 * Holds one configuration flag, keepPrimitiveData, default false. loadScripts reads it from a
 * ConfigNode, detach reads it from an attribute object, and attach writes it back. Equality and
 * hashing depend on the flag alone.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import java.io.IOException;

public class PrimitiveDataInterceptor extends BaseConfig {
	private static final String keepPrimitiveKey = "keepPrimitiveData";
	private static final boolean defaultKeepPrimitiveData = false;
	private boolean keepPrimitiveData = defaultKeepPrimitiveData;
	
	public PrimitiveDataInterceptor() {
	}
	public boolean isKeepPrimitiveData() {
		return keepPrimitiveData;
	}
	public void setKeepPrimitiveData(boolean keepPrimitiveData) {
		this.keepPrimitiveData = keepPrimitiveData;
	}
	
	@Override
	public void loadScripts(ConfigNode node) throws IOException {
		super.loadScripts(node);
		// The current value is the fallback, so a node without the key keeps whatever was set
		// before.
		keepPrimitiveData = node.getBoolean(keepPrimitiveKey, keepPrimitiveData);
	}

	@Override
	public void detach(Object csd) {
		// The current value is again the fallback when the attribute object lacks the key.
		keepPrimitiveData = getBooleanAttribute(csd, keepPrimitiveKey, keepPrimitiveData);
	}

	@Override
    public void attach(Object csd) {
		setBooleanAttributeIfChanged(csd, keepPrimitiveKey, keepPrimitiveData, defaultKeepPrimitiveData);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		PrimitiveDataInterceptor other = (PrimitiveDataInterceptor) object;

		if (keepPrimitiveData != other.keepPrimitiveData) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares only the flag: 1 for true, 0 for false.
		return keepPrimitiveData ? 1 : 0;
	}
}
