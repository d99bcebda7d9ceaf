/*
 * Declares how a VM's transactions are queried into a TransactionCursor and how that cursor is
 * then refined and paged forward and back. It also declares reading the cursor as end-user data,
 * call trees, probe hotspots or the set of TransactionInfo it covers. A capture switch and a
 * getter for the enabled CapType values complete the interface.
 */
package com.torrenex.core.service;

import com.torrenex.data.transactions.CapType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;

import java.util.EnumSet;
import java.util.Set;

public interface TransactionQueryService {

	/**
	 * Adds an offset and a TimeRequirement to the inputs that queryTransactionCursor takes.
	 */
	TransactionCursor queryTransactions(VM vm, TransactionTreeInterval interval, TransactionDataType dataType, long offset, TimeRequirement timeRequirement);

	TransactionCursor queryTransactionCursor(VM vm, TransactionTreeInterval interval, TransactionDataType dataType);

	TransactionCursor refineTransactions(TransactionCursor transactionCursor, VM vm, TransactionTreeInterval interval);

	TransactionCursor getNextTransactions(TransactionCursor transactionCursor);

	TransactionCursor getPreviousTransactions(TransactionCursor transactionCursor);

	EndUserData getEndUserData(TransactionCursor transactionCursor);

	/**
	 * Takes the same two flags as getTransactionTreeFlat, and both methods return
	 * TransactionTreeData.
	 */
	TransactionTreeData getTransactionTree(TransactionCursor transactionCursor, boolean includeInstrumentedMethods,
			boolean reduced);

	TransactionTreeData getTransactionTreeFlat(TransactionCursor transactionCursor, boolean includeInstrumentedMethods,
			boolean reduced) ;

	/**
	 * The hot spots of the payloads of one probe type (TorrenexProbe.getProbeType); includeAll widens which probes are counted.
	 */
	ProbeHotspots getProbeHotspots(TransactionCursor transactionCursor, boolean includeAll, int probeType);

	Set<TransactionInfo> getTransactionInfos(TransactionCursor transactionCursor);

	void setCapturing(boolean capturing);

	/**
	 * Because the result is an EnumSet, it holds each CapType at most once.
	 */
	EnumSet<CapType> getCapTypes();
}
