package com.torrenex.agent.instrument.definition.annotation;

import com.torrenex.agent.config.transactions.TransactionType;

/**
 * The definition behind the DevOps annotations (ClassNaming, MethodNaming). Their interceptions are
 * registered under a key made of a prefix and the group.
 */
public class ConcreteDefinition extends AnnotationDefinition {
	public static final String CLASS_TRANSACTION_PREFIX = "class:";
	public static final String METHOD_TRANSACTION_PREFIX = "method:";

	public ConcreteDefinition(String key, boolean includingSubclasses) {
		super(key, includingSubclasses, false, TransactionType.DEVOPS);
	}

	/**
	 * The key a name stands for; no aliases are configured, so every name stands for itself.
	 */
	public static String resolveAlias(String name) {
		return name;
	}
}
