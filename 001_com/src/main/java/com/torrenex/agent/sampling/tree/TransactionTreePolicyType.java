package com.torrenex.agent.sampling.tree;

/**
 * The policy type of a node in a transaction tree, written with the node as its type string.
 * PARTIAL marks a node whose transaction has not ended yet; error nodes carry their message as
 * type string instead.
 */
public enum TransactionTreePolicyType {

	NORMAL("normal"),
	SLOW("slow"),
	VERY_SLOW("verySlow"),
	ERROR("error"),
	PARTIAL("partial");

	private final String typeString;

	private TransactionTreePolicyType(String typeString) {
		this.typeString = typeString;
	}

	/**
	 * The same String instance for every call, so nodes can compare it by identity.
	 */
	public String getTypeString() {
		return typeString;
	}
}
