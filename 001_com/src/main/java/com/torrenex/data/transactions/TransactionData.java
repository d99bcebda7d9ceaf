/*
 * Transaction results that hand out cursors for a given tree and list their VM ids.
 */
package com.torrenex.data.transactions;

public interface TransactionData extends TransactionPercentage {
	
    TransactionCursor getRemoteCallTransactionCursor(TransactionTree tree);
    
    TransactionCursor getOriginTransactionCursor(TransactionTree tree);
	
    long[] getContainedVmIds();
}
