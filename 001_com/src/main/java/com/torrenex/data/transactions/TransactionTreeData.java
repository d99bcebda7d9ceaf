package com.torrenex.data.transactions;

import com.torrenex.b.cursor.MappedCursor;
import com.torrenex.b.cursor.TransactionCursorImpl;

import java.util.Map;

/**
 * A transaction tree computed for one cursor, as the server hands it to the web UI.
 */
public class TransactionTreeData extends AbstractTransactionData {

	private final TransactionTree root;
	private final boolean inherent;

	public TransactionTreeData(Map<TransactionTree, MappedCursor> originCursors, TransactionCursorImpl transactionCursor, long[] containedVmIds,
							   int minIntervalPercentage, int maxIntervalPercentage, TransactionTree root, boolean inherent, boolean separateThreads) {
		super(originCursors, transactionCursor, containedVmIds, minIntervalPercentage, maxIntervalPercentage, separateThreads);
		this.root = root;
		this.inherent = inherent;
	}

	public TransactionTree getTransactionTree() {
		return root;
	}
}
