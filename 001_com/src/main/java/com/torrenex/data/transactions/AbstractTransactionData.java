package com.torrenex.data.transactions;

import com.torrenex.b.cursor.CallSiteCursor;
import com.torrenex.b.cursor.MappedCursor;
import com.torrenex.b.cursor.TransactionCursorImpl;

import java.io.Serializable;
import java.util.Map;

/**
 * Transaction data computed for one cursor: the cursor it was built from, the cursors of the
 * grouped origins, the VMs it covers and the interval percentage range.
 */
public abstract class AbstractTransactionData implements TransactionData, Serializable {

	protected final Map<TransactionTree, MappedCursor> originCursors;
	protected final TransactionCursorImpl transactionCursor;
	protected final long[] containedVmIds;
	protected final int minIntervalPercentage;
	protected final int maxIntervalPercentage;
	protected final boolean separateThreads;
	protected boolean mergePolicies;

	protected AbstractTransactionData(Map<TransactionTree, MappedCursor> originCursors, TransactionCursorImpl transactionCursor,
									  long[] containedVmIds, int minIntervalPercentage, int maxIntervalPercentage, boolean separateThreads) {
		this.originCursors = originCursors;
		this.transactionCursor = transactionCursor;
		this.containedVmIds = containedVmIds;
		this.minIntervalPercentage = minIntervalPercentage;
		this.maxIntervalPercentage = maxIntervalPercentage;
		this.separateThreads = separateThreads;
	}

	/**
	 * The cursor of the VMs that called into the given node, or null for a node without remote origins.
	 */
	@Override
	public TransactionCursor getOriginTransactionCursor(TransactionTree tree) {
		return originCursors.get(tree);
	}

	@Override
	public TransactionCursor getRemoteCallTransactionCursor(TransactionTree tree) {
		return new CallSiteCursor(transactionCursor, tree.getCallSites());
	}

	@Override
	public long[] getContainedVmIds() {
		return containedVmIds;
	}

	@Override
	public int getMinIntervalPercentage() {
		return minIntervalPercentage;
	}

	@Override
	public int getMaxIntervalPercentage() {
		return maxIntervalPercentage;
	}
}
