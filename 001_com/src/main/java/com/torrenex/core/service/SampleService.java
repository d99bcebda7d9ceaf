/*
 * Declares operations built around SampleCursor. One method creates a cursor from a transaction,
 * event type, VM, start time and interval, and another derives a cursor from an existing one in a
 * given Direction. The remaining methods read sample data, a histogram, a call tree for a time
 * range, or the matching transactions.
 */
package com.torrenex.core.service;

import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.util.Direction;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;

import java.util.Set;

public interface SampleService {

	SampleCursor filterSamples(SampleCursor sampleCursor, Direction direction);

	SampleCursor createSampleCursor(TransactionInfo transaction, PolicyEventType type, VM vm, long startTime, TransactionTreeInterval interval);

	SampleData getSampleData(SampleCursor sampleCursor);

	SampleHistogramData getSampleHistogram(SampleCursor sampleCursor);

	CallTreeNode getSampleRange(SampleCursor cursor, long start, long end);

	Set<TransactionInfo> findTransactions(VM vm, long time, PolicyEventType type);
}
