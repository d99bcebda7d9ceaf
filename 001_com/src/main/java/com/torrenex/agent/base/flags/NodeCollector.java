/*
 * Gathers metrics from call rings or from hit-count buckets and merges entries with equal keys
 * into one node each. Merging goes through uniqueNodes: the first instance of a key becomes the
 * master and later equal ones are added into it. The bucket methods build fresh copies, so source
 * nodes are not modified, while collect wraps nodes in KeyedMetric, or returns them unwrapped for
 * a single ring. Every collect method returns a view of an internal collection that the next
 * collect or clear empties, so callers finish with the result first.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.calltree.CallRing;
import com.torrenex.agent.base.metrics.AggregatedMetric;
import com.torrenex.agent.base.metrics.KeyedMetric;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.metrics.StreamableMetric;
import com.torrenex.agent.base.payload.PayloadFilter;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;
import com.torrenex.agent.base.util.collections.primitive.LongHashSet;
import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class that collects nodes from a given collection of CallRings. 
 */
class NodeCollector 
{
	/**
	 * Maps each key to its master; the key set is what the collect methods return.
	 */
	private HashMap<Metric, Metric> uniqueNodes; 
	private ArrayList<Metric> nodeBuffer;

	public NodeCollector()
	{
		uniqueNodes = new HashMap<Metric, Metric>();
		nodeBuffer = new ArrayList<Metric>();
	}

	/**
	 * <b>All returned structures are reused for the next call!</b> 
	 * Returns a collection of all combined nodes for the calls in the given list. 
	 */
	public Collection<Metric> collect(Map<Integer, CallRing> rings, int[] idList) 
	{
		// One ring needs no merging, so its nodes go straight into nodeBuffer.
		if (idList.length == 1) {
			nodeBuffer.clear();
			CallRing ring = rings.get(idList[0]);
			if (ring != null) {
				Metric[] nodes = ring.nodes;
				if (nodes != null) {
					// The two loops together visit every slot once whatever capacity is; null and
					// zero-count slots are skipped.
					for (int i = 0; i < nodes.length && i < ring.capacity; ++i) {
						Metric node = nodes[i];
						if (node != null && node.getCount() > 0)
							nodeBuffer.add(node);
					}
					for (int i = ring.capacity; i < nodes.length; ++i) {
						Metric node = nodes[i];
						if (node != null && node.getCount() > 0)
							nodeBuffer.add(node);
					}
				}
			}
			return nodeBuffer;
		} else {
			uniqueNodes.clear();
	
			for (int id: idList) {
				CallRing ring = rings.get(id);
				if (ring != null) {
					Metric[] nodes = ring.nodes;
					if (nodes != null) {
						for (int i = 0; i < nodes.length && i < ring.capacity; ++i) {
							Metric node = nodes[i];
							if (node != null && node.getCount() > 0)
								addNode(0, node, false, false, false);
						}
						for (int i = ring.capacity; i < nodes.length; ++i) {
							Metric node = nodes[i];
							if (node != null && node.getCount() > 0)
								addNode(0, node, false, false, false);
						}
					}
				}
			}
	
			return uniqueNodes.keySet();
		}
	}

	/**
	 * kind 0 accepts any node, otherwise only nodes of that kind; a second node with the same key
	 * is added into the first instead of being stored.
	 */
	private void addNode(int kind, Metric node, boolean copyable, boolean exact, boolean invert)
	{
		if (kind == 0 || node.getKind() == kind) {
			KeyedMetric keyed = createNode(node, copyable, exact, invert);
			KeyedMetric master = (KeyedMetric)uniqueNodes.get(keyed);

			if (master == null) 
				uniqueNodes.put(keyed, keyed);
			else 
				master.add(keyed);
		}
	}

	/**
	 * copyable builds an AggregatedMetric (exact) or StreamableMetric activated with invert;
	 * otherwise a KeyedMetric over the node.
	 */
	private KeyedMetric createNode(Metric node, boolean copyable, boolean exact, boolean invert)
	{
		if (copyable) {
			if (exact) 
				return new AggregatedMetric(node).activate(invert);
			return new StreamableMetric(node).activate(invert);
		} else {
			return new KeyedMetric(node);
		}
	}

	public void clear()
	{
		uniqueNodes.clear();
		nodeBuffer.clear();
	}

	/**
	 * For each id reads bucket id and, when negative, bucket -id as inverted copies; e.g. {7} with
	 * negative reads buckets 7 and -7.
	 */
	public Collection<Metric> collectByIds(HashIdMap<List<Metric>> nodeLists, int[] idList, boolean exact, boolean negative, PayloadFilter filter)
	{
		uniqueNodes.clear();
		for (int id: idList) {
			addMatching(exact, nodeLists.get(id), filter, false);
			if (negative)
				addMatching(exact, nodeLists.get(-id), filter, true);
		}
		return uniqueNodes.keySet();
	}

	private void addMatching(boolean exact, List<Metric> insts, PayloadFilter filter, boolean invert)
	{
		if (insts != null) {
			for (int i = 0, n = insts.size(); i < n; ++i) {
				Metric node = insts.get(i);
				Descriptor node2 = (Descriptor)node.getKeyObject();
				if (PayloadFilter.acceptsRequest(filter, node2)) {
					addNode(node.getKind(), node, true, exact, invert);
				}
			}
		}
	}

	/**
	 * Reads only bucket 0 and the two fixed-key buckets; a null idSet admits every node.
	 */
	public Collection<Metric> collectByLongIds(HashIdMap<List<Metric>> nodeLists, long[] idSet, boolean exact, PayloadFilter filter)
	{
		uniqueNodes.clear();

		LongHashSet ids = null;
		if (idSet != null) 
			ids = new LongHashSet(idSet);

		addFiltered(exact, filter, ids, nodeLists.get(0));
		addFiltered(exact, filter, ids, nodeLists.get(2147483547));
		addFiltered(exact, filter, ids, nodeLists.get(-2147483547));

		return uniqueNodes.keySet();
	}

	private void addFiltered(boolean exact, PayloadFilter filter, VmIdConsumer ids, List<Metric> insts)
	{
		if (insts != null) {
			for (Metric node : insts) {
				// Membership is tested against getTime, so idSet holds time values, not bucket
				// keys.
				if (ids != null && !ids.contains(node.getTime()))
					continue;
				Descriptor node2 = (Descriptor)node.getKeyObject();
				if (PayloadFilter.acceptsRequest(filter, node2))
					addNode(node.getKind(), node, true, exact, false);
			}
		}
	}
}
