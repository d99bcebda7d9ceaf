package com.torrenex.agent.instrument.definition.annotation;

import com.torrenex.agent.config.transactions.TransactionType;

/**
 * The definition behind the DevOps annotations (ClassNaming, MethodNaming). Their interceptions are
 * registered under a key made of a prefix and the group.
 */
public class ConcreteDefinition extends AnnotationDefinition {
	public static final String CLASS_TRANSACTION_PREFIX = "class:";
	public static final String METHOD_TRANSACTION_PREFIX = "method:";
	/** The group of a definition that takes the annotations of every group */
	public static final String ANY_GROUP = "*";

	public ConcreteDefinition(String key, boolean includingSubclasses) {
		super(key, includingSubclasses, false, TransactionType.DEVOPS);
	}

	/**
	 * The key a name stands for when no definition has it: a DevOps key stands for its prefix's
	 * key of every group, any other name for itself.
	 */
	public static String resolveAlias(String name) {
		return name.startsWith(CLASS_TRANSACTION_PREFIX) ? CLASS_TRANSACTION_PREFIX + ANY_GROUP
				: name.startsWith(METHOD_TRANSACTION_PREFIX) ? METHOD_TRANSACTION_PREFIX + ANY_GROUP : name;
	}
}
