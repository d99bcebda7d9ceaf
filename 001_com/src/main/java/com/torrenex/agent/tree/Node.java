package com.torrenex.agent.tree;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;

/**
 * A node of a transaction tree: a transaction by name, type and policy type with its count and
 * time. I is the type of the node's info, T the type of the nodes of the tree.
 */
public abstract class Node<I, T extends Node<I, T>> extends TreeNode {

	protected Node() {
	}

	public abstract I getInfo();

	public abstract String getName();

	public abstract TransactionType getTransactionType();

	public abstract String getPolicyTypeString();

	public abstract long getCount();

	public abstract long getTime();

	/**
	 * The policy type of the node; a type string of no known policy type is an error message, so
	 * such nodes are errors. Null when the node has no type string, as the root.
	 */
	public TransactionTreePolicyType getPolicyType() {
		String typeString = getPolicyTypeString();
		if (typeString == null) {
			return null;
		}
		TransactionTreePolicyType policyType = knownPolicyType(typeString);
		return policyType == null ? TransactionTreePolicyType.ERROR : policyType;
	}

	/**
	 * The policy type with this type string, or null for any other string.
	 */
	public static TransactionTreePolicyType knownPolicyType(String typeString) {
		for (TransactionTreePolicyType policyType : TransactionTreePolicyType.values()) {
			if (policyType.getTypeString().equals(typeString)) {
				return policyType;
			}
		}
		return null;
	}
}
