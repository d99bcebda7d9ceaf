package com.torrenex.agent.instrument.definition.pojo;

import com.torrenex.agent.callee.PojoHandler;
import com.torrenex.agent.config.transactions.ClassFilterTransactionDef;
import com.torrenex.agent.instrument.definition.PojoKeyFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * A POJO definition with the configured transaction definition it comes from; keeps one handler
 * per woven class.
 */
public class PojoEntry {
	private final PojoDefinition definition;
	private final ClassFilterTransactionDef transactionDef;
	private final ClassFilterTransactionDef properties;
	private final Map<PojoKeyFactory.PojoKey, PojoHandler> handlers = new HashMap<PojoKeyFactory.PojoKey, PojoHandler>();

	public PojoEntry(PojoDefinition definition, ClassFilterTransactionDef transactionDef, ClassFilterTransactionDef properties) {
		this.definition = definition;
		this.transactionDef = transactionDef;
		this.properties = properties;
	}

	public PojoDefinition getDefinition() {
		return definition;
	}

	public synchronized PojoHandler createHandler(PojoKeyFactory.PojoKey key) {
		PojoHandler handler = handlers.get(key);
		if (handler == null) {
			handler = new PojoHandler(transactionDef, properties);
			handlers.put(key.copy(), handler);
		}
		return handler;
	}

	@Override
	public String toString() {
		return "PojoEntry{" + definition + "}";
	}
}
