/*
 * Produces demo sampling data from the DemoServer's clock and random source. It builds five
 * cursors ten minutes apart, each holding a synthetic call tree and a set of request payloads,
 * plus three growing sets of transaction names and a 30-day hourly histogram. Everything except
 * getTree's result is built in the constructor; getTree builds a fresh call tree on every call.
 * Cursors are kept in insertion order, newest first, and getAdjacentCursor walks that order
 * reversed, so NEXT is refused at the newest cursor.
 */
package com.torrenex.demo.telemetry;

import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.Payload2;
import com.torrenex.util.Direction;
import com.torrenex.util.TimeSlot;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.sampling.SampleTransactionNameSource;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SampleDataGenerator {
	private DemoServer context;
	/**
	 * Insertion order is newest cursor first, which getFirstCursor relies on.
	 */
	private LinkedHashMap<SampleCursor, SampleData> cursorData = new LinkedHashMap<>();
	private Map<SampleTransactionNameSource, Set<TransactionInfo>> nameSourceSets = new HashMap<>();
	private SampleHistogramData histogramData;

	public SampleDataGenerator(DemoServer context) {
		this.context = context;
		initSamples();
	}
	private void initSamples() {
		final long now = context.getServerTime();
		for (int i = 0; i < 5; i++) {
			// Cursor i starts (i + 1) ten-minute extents before now. Equality uses only the time,
			// so a lookup needs a cursor with the same time.
			TimeSampleCursor cursor = new TimeSampleCursor(now - (i + 1) * TransactionTreeInterval.TEN_MINUTE.getTimeExtent(), true);
			SampleData data = new SampleData(
					createTransactionTree(i),
					createSampleRequests(i));
			cursorData.put(cursor, data);
		}
		// names keeps growing, so LAST_HOUR gets requests 1 to 3, LAST_DAY 1 to 6 and SAMPLED 1 to
		// 9. Each map entry is a copy taken at that point, so later additions do not reach earlier
		// sets.
		Set<TransactionInfo> names = new HashSet<>();
		names.add(new TransactionInfo("Request 1", TransactionType.WEB));
		names.add(new TransactionInfo("Request 2", TransactionType.WEB));
		names.add(new TransactionInfo("Request 3", TransactionType.WEB));
		nameSourceSets.put(SampleTransactionNameSource.LAST_HOUR, new HashSet<>(names));
		names.add(new TransactionInfo("Request 4", TransactionType.WEB));
		names.add(new TransactionInfo("Request 5", TransactionType.WEB));
		names.add(new TransactionInfo("Request 6", TransactionType.WEB));
		nameSourceSets.put(SampleTransactionNameSource.LAST_DAY, new HashSet<>(names));
		names.add(new TransactionInfo("Request 7", TransactionType.WEB));
		names.add(new TransactionInfo("Request 8", TransactionType.WEB));
		names.add(new TransactionInfo("Request 9", TransactionType.WEB));
		nameSourceSets.put(SampleTransactionNameSource.SAMPLED, new HashSet<>(names));
		
		histogramData = new SampleHistogramData(TimeSlot.Interval2.HOUR);
		List<SampleHistogramData.Entry> entries = histogramData.getEntries();
		long now2 = context.getServerTime();
		Random r = context.getRandom();
		// Adds one entry per hour over the 30 days before now2, 720 entries in all, each with a
		// random count from 0 to 29.
		for (long t = now2 - 30 * TimeUnit.DAYS.toMillis(1); t < now2; t+= TimeUnit.HOURS.toMillis(1)) {
			entries.add(new SampleHistogramData.Entry(t, t + TimeUnit.HOURS.toMillis(1), r.nextInt(30)));
		}
	}
	private Collection<Payload2> createSampleRequests(int shift) {
		List<Payload2> result = new ArrayList<>();
		// Each loop adds four requests. For shift 0 the times run from 10,000,000 to 40,000,000
		// and the counts from 10 down to 7. Only the first two requests get a server string, and
		// the JDBC server number follows the parity of i.
		for (int i = 0; i < 4; i++) {
			result.add(createRequest(
					-1, 
					context.buildQuery(i), 
					10000l * (shift + 1) * (i + 1) * 1000, 
					10 - i,
					"JDBC server " + (i % 2 + 1), i < 2 ? "Other server": null));
		}
		for (int i = 0; i < 4; i++) {
			result.add(createRequest(
					-3, 
					"[Search] name" + i, 
					10000l * (shift + 1) * (i + 1) * 1000, 
					10 - i,
					"", i < 2 ? "Other server" : null));
		}
		for (int i = 0; i < 4; i++) {
			// Each of these requests gets two child statements whose times are 80% and 10% of
			// base, truncated before being multiplied by 1000. Example: base 10,000 gives children
			// of 8,000,000 and 1,000,000.
			long base = 10000l * (shift + 1) * (i + 1);
			Payload2 request = createRequest(
					-14, 
					"select Customer c where c.name=:name and c.type=" + i, 
					base * 1000, 
					10 - i,
					"" , i < 2 ? "Other server" : null);
			request.add(
						createRequest(
							-1, 
							"SELECT * from CUSTOMER where CUSTOMER.NAME=$1", 
							(long) (base * 0.8) * 1000, 
							10 - i,
							"" ,
							null));
			request.add(
						createRequest(
							-1, 
							"SELECT lastId() from CUSTOMER", 
							(long) (base * 0.1) * 1000, 
							10 - i,
							"" ,
							null));
			result.add(request);
		}
		return result;
	}
	/**
	 * The argument order differs from populate's: here time comes before count, while populate
	 * takes count before time.
	 */
	private Payload2 createRequest(int type, String statement, long time, long count, String profileInfo, String serverInfo) {
		Payload2 result = new Payload2();
		result.populate(type, statement, count, time, profileInfo);
		result.setVm(serverInfo);
		return result;
	}
	/**
	 * Only index 1 gets an extra ".policy_detection" child, and through buildTree it also gets a
	 * nested remote-VM subtree.
	 */
	private CallTreeNode createTransactionTree(int i) {
		final CallTreeNode tree = new CallTreeNode();
		if (i == 1) {
			addChild(tree, ".policy_detection", null, 2, 1);
		}
		buildTree(tree, i, 1);
		buildTree(tree, i, 2);
		buildTree(tree, i, 3);
		return tree;
	}
	/**
	 * Under the root, builds a ClassA node whose children are a ClassB node and a ClassC node,
	 * with a chain of 101 ClassA nodes hanging from ClassB. Method names contain sub, so each of
	 * the three calls makes its own branch. The remote-VM recursion uses i 2, so it goes only one
	 * level deep.
	 */
	private void buildTree(final CallTreeNode tree, int i, int sub) {
		CallTreeNode intermediate = addChild(tree, "ClassA", "method " + sub, i, sub);
		CallTreeNode intermediate2 = addChild(intermediate, "ClassB", "method" + sub, i, sub);
		if (i == 1) {
			buildTree(addChild(intermediate2, ".remote_vm", "Another VM", 2, sub), 2, sub);
		}
		addChild(intermediate, "ClassC", "method" + sub, i, sub);
		CallTreeNode lastChild = addChild(intermediate2, "ClassA", "otherMethod", sub, sub);
		for (int j = 0; j < 100; j++) {
			lastChild = addChild(lastChild, "ClassA", "long chain " + j, sub + j + 1, sub);
		}
	}
	private CallTreeNode addChild(CallTreeNode intermediate, String className, String methodName, int i, int sub) {
		CallTreeNode child = intermediate.getOrCreateChild(new CallTreeNode(intermediate, className, methodName, 0));
		// Time is minute extent × 100 × sub / (i + 1), using integer division. Example: sub 2 and
		// i 1 give 100 minute extents. Chain nodes are passed a growing i, so each one gets less
		// time.
		child.propagateTime(TransactionTreeInterval.MINUTE.getTimeExtent() * 100 * sub / (i + 1));
		return child;
	}
	public Set<TransactionInfo> getTransactionInfos(SampleTransactionNameSource nameSource) {
		return nameSourceSets.get(nameSource);
	}
	public CallTreeNode getTree(long start, long end) {
		// The tree index is the number of whole days between start and end. A range under one day
		// gives the index-0 tree, and a range of one to two days gives the tree with the extra
		// branches.
		return createTransactionTree((int) ((end - start) / (24 * TimeUnit.HOURS.toMillis(1))));
	}
	public SampleHistogramData getHistogramData() {
		return histogramData;
	}
	public SampleCursor getFirstCursor() {
		return cursorData.keySet().iterator().next();
	}
	public SampleCursor getAdjacentCursor(SampleCursor currentCursor,
			Direction direction) {
		final List<SampleCursor> cursors = new ArrayList<>(cursorData.keySet());
		Collections.reverse(cursors);
		// NEXT returns null when the cursor is unknown or at the last position, and PREVIOUS when
		// it is unknown or at the first. Otherwise Direction's offset is added to the index.
		int index = cursors.indexOf(currentCursor);
		switch (direction) {
		case NEXT: if (index < 0 || index == cursors.size() - 1)
			return null;
			break;
		case PREVIOUS: if (index <= 0)
			return null;
			break;
		default:
			break;
		}
		return cursors.get(index + direction.getOffset());
	}
	public SampleData getSampleData(SampleCursor cursor) {
		return cursorData.get(cursor);
	}
	private static class TimeSampleCursor implements SampleCursor {
		private long time;
		private boolean dataAvailable;

		public TimeSampleCursor(long time, boolean dataAvailable) {
			this.time = time;
			this.dataAvailable = dataAvailable;
		}
		@Override
		public boolean isDataAvailable() {
			return dataAvailable;
		}
		@Override
		public long getTime() {
			return time;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			TimeSampleCursor other = (TimeSampleCursor) obj;
			if (time != other.time) {
				return false;
			}
			return true;
		}
		@Override
		public int hashCode() {
			// Same fold of the two 32-bit halves as Long.hashCode.
			return (int) (time ^ (time >>> 32));
		}
		
	}
}
