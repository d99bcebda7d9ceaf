package com.torrenex.web.views.data.common.treeitems;

import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeIdentifier;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;

/**
 * A row that shows one node of a server transaction tree; without a tree it is an empty row.
 */
public class TransactionTreeNode extends TransactionTreeItem implements PolicyTyped {

	private final TransactionTree transactionTree;

	public TransactionTreeNode(TransactionTree transactionTree) {
		super(transactionTree == null ? 0 : transactionTree.getTime(), transactionTree == null ? 0 : transactionTree.getCount());
		this.transactionTree = transactionTree;
	}

	public TransactionTree getTransactionTree() {
		return transactionTree;
	}

	@Override
	public String getName() {
		return transactionTree == null ? "" : transactionTree.getName();
	}

	/**
	 * Name, type and policy identify the node among its siblings (as TransactionTree.equals).
	 */
	@Override
	public Object getKey() {
		return transactionTree;
	}

	/**
	 * Error nodes carry their message as policy type string, so any unknown string is an error.
	 */
	@Override
	public TransactionTreePolicyType getPolicyType() {
		String typeString = transactionTree == null ? null : transactionTree.getPolicyTypeString();
		if (typeString == null) {
			return null;
		}
		for (TransactionTreePolicyType type : TransactionTreePolicyType.values()) {
			if (type.getTypeString().equals(typeString)) {
				return type;
			}
		}
		return TransactionTreePolicyType.ERROR;
	}

	@Override
	public TransactionTreeIdentifier getTreeIdentifier() {
		if (transactionTree == null) {
			return null;
		}
		return transactionTree.getTreeIdentifier();
	}

	@Override
	public void addTreeItemActions(StringBuilder html) {
		getLinkGenerator().appendLinks(html, this);
	}

	@Override
	public void onClientAction(String command, AbstractTreeGridView<?> grid) {
		getLinkGenerator().handleAction(command, this, grid);
	}
}
