/*
 * Exports a transaction tree under the label of the chosen view kind by passing the tree to
 * writeTree.
 */
package com.torrenex.report;

import com.torrenex.data.transactions.TransactionTree;

public class TransactionTreeExporter extends TransactionExporter<TransactionTreeExporter> {

	public static enum TreeViewKind {
		CALL_TREE("callTree"),
		HOT_SPOTS("hotSpots"),
		OVERDUE("overdue");
		
		private TreeViewKind(String label) {
			this.label = label;
		}
		
		private final String label;
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	private TransactionTree tree;
	private boolean verbose;

	public TransactionTreeExporter(TreeViewKind kind, TransactionTree tree) {
		super(kind.toString());
		this.tree = tree;
	}

    /**
     * Stores the flag that writeBody passes to writeTree as its withDetails argument, and returns
     * this for chaining. The flag defaults to false.
     */
    public TransactionTreeExporter withVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    @Override
	protected void writeBody() {
		writeTree(tree, verbose);
	}

}
