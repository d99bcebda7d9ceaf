/*
 * Keeps, per thread, the metrics of one probe chosen by chain name, and lets callers select, sum
 * and serialize them. The first call that needs data runs ensureSession, which looks the probe up
 * in ProbeState and visits its recorded nodes, bucketing them in nodeLists by getHitCount. The
 * record, replay and report methods pull matching nodes from those buckets through one
 * NodeCollector whose returned collection is reused, so each caller consumes it before clearing.
 * Nodes are grouped by node index into CallGroup objects, which serialize writes as a stream and
 * getStats turns into arrays.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.metrics.AggregatedMetric;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.metrics.StreamableMetric;
import com.torrenex.agent.base.payload.PayloadFilter;
import com.torrenex.agent.base.payload.PayloadMatchType;
import com.torrenex.agent.base.util.UnsafeAccess;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;
import com.torrenex.agent.base.util.collections.primitive.IdNameHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Per-thread call recorder that groups recorded nodes and serializes them.
 */
final class CallRecorder
{
	/**
	 * Each thread gets its own recorder from current(), built lazily on that thread's first get.
	 */
	private static ThreadLocal<CallRecorder> perThread = new ThreadLocal<CallRecorder>() {
		protected CallRecorder initialValue() {
			return create();
		}
		protected CallRecorder create() {
			return new CallRecorder();
		}
	};

	static CallRecorder current()
	{ 
		return perThread.get(); 
	}
	
	private static final Metric[] EMPTY_NODES = new Metric[0];

	/**
	 * One CallGroup per node index, filled by addCall and read by serialize and getStats.
	 */
	private HashIdMap<CallGroup> groups = new HashIdMap<CallGroup>();
	/**
	 * Recorded nodes bucketed by their getHitCount value, filled by listener when a session is
	 * bound; collectByIds reads key -id for inverted entries when negative is true.
	 */
	private HashIdMap<List<Metric>> nodeLists = new HashIdMap<List<Metric>>();
	/**
	 * Node arrays stored by writeTotals under the list handle passed to the report methods, so
	 * getNodes can return them later.
	 */
	private IdNameHashMap<Metric[]> nodeArrays = new IdNameHashMap<Metric[]>();
	private NodeCollector collector = new NodeCollector();
	/**
	 * out always writes into buffer; serialize resets buffer before each write.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private DataOutputStream out = new DataOutputStream(buffer);
	/**
	 * Null until ensureSession binds a probe; reset clears it so the next call rebinds and
	 * re-buckets nodes.
	 */
	private ProbeContext session;
	/**
	 * Set by startSession and used by the replay and report paths; reportByLongIds drops it after
	 * one use.
	 */
	private PayloadFilter filter;

	/**
	 * Appends each visited node to the list for its hit count, creating the list on first use;
	 * e.g. two nodes with hit count 3 end up together under key 3.
	 */
	private final DataRecorder.Visitor listener = new DataRecorder.Visitor() {
		public void visit(Metric node) {
			int ordinal = node.getHitCount();
			List<Metric> list = nodeLists.get(ordinal);
			if (list == null) {
				list = new ArrayList<Metric>();
				nodeLists.put(ordinal, list);
			}
			list.add(node);
		}
	};

	/**
	 * Collects bucket 0 and the two fixed-key buckets, keeping only nodes whose time is in idList
	 * (all of them when idList is null), with no payload filter, and groups the copies.
	 */
	public void recordWithIds(ProbeState state, String chainName, long[] idList)
	{
		try {
			ensureSession(state, chainName);

			if (session == null)
				return;

			// getRequired decides whether the collector builds AggregatedMetric or
			// StreamableMetric copies.
			boolean exactData = session.getMetaData().getRequired();
			Collection<Metric> nodes = collector.collectByLongIds(nodeLists, idList, exactData, null);
	
			for (Metric node : nodes) {
				addCall((StreamableMetric)node, exactData);
			}
	
			// The collector's set is reused, so it is cleared only after every node has been
			// added.
			collector.clear();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Groups by node index and creates the group on first sight; the first node's exact flag fixes
	 * the group's summary type.
	 */
	private void addCall(StreamableMetric node, boolean exact)
	{
		int id = node.getNode().getIndex();
		CallGroup group = groups.get(id);
		if (group == null) {
			group = new CallGroup();
			groups.put(id, group);
		}
		group.add(node, exact);
	}

	/**
	 * Drops groups, buckets, stored arrays, the bound probe and the filter; the collector and byte
	 * buffer are kept.
	 */
	public void reset()
	{
		try {
			groups = new HashIdMap<CallGroup>();
			nodeLists = new HashIdMap<List<Metric>>();
			nodeArrays = new IdNameHashMap<Metric[]>();
			session = null;
			filter = null;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Returns a bit mask: 0x2 when the probe's data recorder is enabled, 0x1 when its metadata is
	 * aggregated, so both give 3; null metadata or any exception gives 0.
	 */
	public int startSession(ProbeState state, String chainName, String filterString, boolean include, int kind, boolean caseSensitive)
	{
		try {
			state.descriptorList.clear();
			reset();
			ensureSession(state, chainName);
			filter = (filterString == null) ? null : new PayloadFilter(filterString, include, PayloadMatchType.fromCode(kind), caseSensitive).prepare();
			if (session.getMetaData() == null)
				return 0;
			return (session.getDataRecorder().isEnabled() ? 0x2 : 0) | (session.getMetaData().getAggregated() ? 0x1 : 0);
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}
	}

	/**
	 * Adds the nodes twice, both passes stamped with time: first the positive ids, then, after
	 * negating idList in place, buckets -id as copies with hit count -1. E.g. {5} reads bucket 5,
	 * then bucket -5; the caller's array is left holding -5.
	 */
	public void replayInverted(ProbeState state, String chainName, long time, int[] idList) 
	{
		try {
			ensureSession(state, chainName);
			if (session != null) {
				addNodes(time, idList, false);
				for (int i = 0; i < idList.length; ++i)
					idList[i] = -idList[i];
				addNodes(time, idList, true);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Sums over buckets id and -id (the latter as inverted copies) and writes the totals to native
	 * memory at output; needs a bound session, and keeps nodeLists and filter.
	 */
	public void reportByIntIds(long list, int[] idList, int kind, long output)
	{
		try {
			boolean exactData = session.getMetaData().getRequired();
			Collection<Metric> nodes = collector.collectByIds(nodeLists, idList, exactData, true, filter);
			writeTotals(list, kind, output, nodes);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Selects by id set from the fixed buckets, then drops the buckets and filter, so later
	 * collections find nothing until reset or startSession rebinds.
	 */
	public void reportByLongIds(long list, long[] idList, int kind, long output)
	{
		try {
			boolean exactData = session.getMetaData().getRequired();
			Collection<Metric> nodes = collector.collectByLongIds(nodeLists, idList, exactData, filter);
			writeTotals(list, kind, output, nodes);
			nodeLists.clear();
			filter = null;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public Metric[] getNodes(long list)
	{
		return nodeArrays.get(list);
	}

	/**
	 * Copies the reused collection to an array before clearing the collector, then writes the
	 * total time of kind at output and the summed counts at output + 8; e.g. times 10 and 5 with
	 * counts 2 and 1 write 15 and 3.
	 */
	private void writeTotals(long list, int kind, long output, Collection<Metric> nodes)
	{
		long totalTime = 0, invocations = 0;
		Metric[] result = nodes.toArray(EMPTY_NODES);
		nodeArrays.put(list, result);

		for (Metric node : result) {
			totalTime += node.getTimeOfKind(kind);
			invocations += node.getCount();
		}

		collector.clear();

		// output is a native address; the caller must supply 16 writable bytes.
		UnsafeAccess.putLong(output, totalTime);
		UnsafeAccess.putLong(output + 8, invocations);
	}

	/**
	 * Each collected copy gets the base time and, on the inverted pass, hit count -1 before
	 * grouping.
	 */
	private void addNodes(long time, int[] idList, boolean invert)
	{
		boolean exactData = session.getMetaData().getRequired();
		Collection<Metric> nodes = collector.collectByIds(nodeLists, idList, exactData, false, filter);
		for (Metric node : nodes) {
			StreamableMetric streamable = (StreamableMetric)node;
			streamable.setBaseTime(time);
			if (invert)
				node.setHitCount(-1);
			addCall(streamable, exactData);
		}

		collector.clear();
	}

	/**
	 * Binds only once: visiting the recorder again on later calls would append duplicate nodes to
	 * nodeLists.
	 */
	private void ensureSession(ProbeState state, String chainName)
	{
		if (session == null) {
			session = state.getProbeByName(chainName);
			session.getDataRecorder().visitNodes(listener);
		}
	}

	/**
	 * Writes a true flag and tree for each group that passes its test, then a false terminator and
	 * the descriptors gathered while writing; groups are not cleared, so repeated calls write the
	 * same groups. Returns null on any exception.
	 */
	public byte[] serialize(ProbeState state, int dataKind)
	{
		try {
			state.descriptorList.clear();
			nodeLists.clear();
			buffer.reset();
			boolean exactData = false;
			// With no metadata, exactData stays false and each group falls back to its own time
			// test.
			if (session.getMetaData() != null)
				exactData = session.getMetaData().getAggregated();
			for (CallGroup group : groups.values()) {
				group.write(out, dataKind, exactData, state.descriptorList);
			}
			out.writeBoolean(false);
			ErrorReporter.writeDescriptorList(out, state.descriptorList.values(), true);
			return buffer.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns three rows by node position: base time, time of kind, and count, negated for
	 * inactive nodes (count 4 gives -4); null if no group has that index.
	 */
	public long[][] getStats(int id, int kind)
	{
		try {
			CallGroup group = groups.get(id);
	
			if (group != null) {
				List<StreamableMetric> nodes = group.nodes;
				long[][] result = new long[3][nodes.size()];
	
				for (int i = 0; i < nodes.size(); ++i) {
					StreamableMetric node = nodes.get(i);
					result[0][i] = node.getBaseTime();
					result[1][i] = node.getTimeOfKind(kind);
					result[2][i] = node.isInactive() ? -node.getCount() : node.getCount();
				}
	
				return result;
			}

			return null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * Holds every node of one node index in add order and folds them into one summary.
	 */
	private static class CallGroup
	{
		ArrayList<StreamableMetric> nodes = new ArrayList<StreamableMetric>();
		StreamableMetric summary;		

		public void add(StreamableMetric node, boolean exact)
		{
			nodes.add(node);
			if (summary == null) 
				summary = exact ? new AggregatedMetric(node) : new StreamableMetric(node);
			else {
				summary.add(node);
			}
		}

		/**
		 * Equality and hash use the summary's node index, so they need at least one add first.
		 */
		@Override
		public boolean equals(Object object)
		{
			if (this == object)
				return true;

			if (object instanceof CallGroup) {
				CallGroup other = (CallGroup)object;
				if (summary.getNode().getIndex() == other.summary.getNode().getIndex())
					return true;
			}
	
			return false;
		}

		@Override
		public int hashCode()
		{
			return summary.getNode().getIndex();
		}

		public void write(DataOutputStream out, int dataKind, boolean exactData, Cache<Descriptor> nodeMap) throws IOException
		{
			// Writes nothing unless exactData, dataKind 4, or positive summary time of that kind,
			// so skipped groups leave no flag in the stream.
			if (exactData || dataKind == 4 || summary.getTimeOfKind(dataKind) > 0) {
				out.writeBoolean(true);
				summary.writeTree(out, dataKind, nodeMap);
			}
		}
	}
}
