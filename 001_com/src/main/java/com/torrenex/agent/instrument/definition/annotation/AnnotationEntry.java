package com.torrenex.agent.instrument.definition.annotation;

import com.torrenex.agent.callee.AnnotationHandler;
import com.torrenex.agent.config.transactions.ClassFilterTransactionDef;
import com.torrenex.agent.instrument.definition.PojoKeyFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * An annotation definition with the configured transaction definition it comes from; keeps one
 * handler per woven class.
 */
public class AnnotationEntry {
	private final AnnotationDefinition definition;
	private final ClassFilterTransactionDef transactionDef;
	private final ClassFilterTransactionDef properties;
	private final Map<PojoKeyFactory.PojoKey, AnnotationHandler> handlers = new HashMap<PojoKeyFactory.PojoKey, AnnotationHandler>();

	/**
	 * @param properties a definition whose naming and policy apply instead of transactionDef's, or null
	 */
	public AnnotationEntry(AnnotationDefinition definition, ClassFilterTransactionDef transactionDef, ClassFilterTransactionDef properties) {
		this.definition = definition;
		this.transactionDef = transactionDef;
		this.properties = properties;
	}

	public AnnotationDefinition getDefinition() {
		return definition;
	}

	/**
	 * Returns null when the class filter of the transaction definition rejects the class.
	 */
	public synchronized AnnotationHandler createHandler(PojoKeyFactory.PojoKey key) {
		if (!transactionDef.matches(key.getClassName())) {
			return null;
		}
		AnnotationHandler handler = handlers.get(key);
		if (handler == null) {
			handler = new AnnotationHandler(transactionDef, properties);
			handlers.put(key.copy(), handler);
		}
		return handler;
	}

	@Override
	public String toString() {
		return "AnnotationEntry{" + definition + "}";
	}
}
