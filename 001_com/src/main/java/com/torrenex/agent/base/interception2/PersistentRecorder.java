/*
 * A DataRecorder rebuilt from a serialized stream instead of being fed by live calls. readFrom
 * restores control objects, a flush queue, collected events, per-index long values, pending flags,
 * counters, retired monitor statistics and a list of metrics, with some sections present only from
 * certain stream versions. After loading, getValueForId, hasConsolidated, visitNodes and
 * writeSpecial serve the restored data. addEvent only appends to the same in-memory metric list.
 */
package com.torrenex.agent.base.interception2;

import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.interception.MetaDataAware;
import com.torrenex.agent.base.flags.MetricHandle;
import com.torrenex.agent.base.flags.ObjectResolver;
import com.torrenex.agent.base.calltree.ControlObject;
import com.torrenex.agent.base.calltree.DescriptorEntry;
import com.torrenex.agent.base.calltree.ItemList;
import com.torrenex.agent.base.calltree.NodeHeader;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.calltree.ProbeStats;
import com.torrenex.agent.base.calltree.StateDefinition;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.base.metrics.ParentMetric;
import com.torrenex.agent.base.metrics.ReadableMetric;
import com.torrenex.agent.base.stream.ExtendedDataInput;
import com.torrenex.agent.base.util.collections.primitive.BoundedQueue;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.Dictionary;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PersistentRecorder extends DataRecorder {
	
	private List<Metric> events = new ArrayList<Metric>();
	/**
	 * Keyed by the int index read from the stream alongside each value.
	 */
	private Cache<Long> longValues = new HashIdMap<Long>();
	private MetricHandle.SpecialHandler specialHandler;
	private boolean extra;
	
	public PersistentRecorder(MetaDataAware probe, ProbeDescriptor metaData, int hookId,
			ProbeContext owner) {
		super(probe, metaData, hookId, owner, new HashMap());
	}
	
	@Override
	public void addEvent(Metric event) {
		events.add(event);
	}
	
	@Override
	public long getValueForId(int index) {
		// An index never read yields 0; after reading the pair (4, 900), getValueForId(4) is 900
		// and getValueForId(5) is 0.
		Long result = longValues.get(index);
		return result == null ? 0 : result.longValue();
	}
	
	public void readFrom(ExtendedDataInput in, Dictionary dict, ObjectResolver resolver, int version) throws IOException {
		// The sections come in the order writeSnapshot, writeValues, writeMonitors and
		// writeAllNodes write them.
		flushQueue = new BoundedQueue<ControlObject>(0);
		ItemList itemList = new ItemList();
		// The new item list becomes the primary buffer, so the events read further down land in
		// it.
		primaryBuffer = itemList;
		// The header is read first because every control object and event below is decoded with
		// it.
		NodeHeader header = new NodeHeader(in, version);
		// Each list is a run of elements, each preceded by true and the run ended by false.
		// Sections must be read in exactly this order, or every later read is misaligned.
		while (in.readBoolean()) {
			ControlObject controlObject = new ControlObject();
			controlObject.read(in, resolver, header, version);
			// Control objects from the first list are keyed by their control id.
			nodesById.put(controlObject.getControlId(), controlObject);
		}
		while (in.readBoolean()) {
			ControlObject controlObject = new ControlObject();
			controlObject.read(in, resolver, header, version);
			flushQueue.add(controlObject);
		}
		while (in.readBoolean()) {
			BaseProbeEvent event = BaseProbeEvent.readEvent(in, dict, resolver, header, version);
			itemList.collect(event);
		}
		// The total is present only from version 61; older streams leave the item list's total
		// untouched.
		if (version >= 61) {
			itemList.setTotal(in.readLong());
		}
		// The special section is consumed only when the probe is a DescriptorEntry with a non-null
		// handle, and the handle reads its own layout. Writer and reader must agree on this, or
		// the following fields are misread.
		if (probe instanceof DescriptorEntry) {
			MetricHandle handle = ((DescriptorEntry)probe).getHandle(); 
			if (handle != null) {
				specialHandler = handle.loadSpecial(in, dict, resolver, version);
			}
		}
		// From version 38, one boolean says whether the long-value section is present; each of its
		// entries is an int key followed by a long.
		if (version >= 38 && in.readBoolean()) {
			while (in.readBoolean()) {
				int intType = in.readInt();
				long longValue = in.readLong();
				longValues.put(intType, longValue);
			}
		}
		// Pending flags and counters are read for every version; retired monitors follow only from
		// version 32.
		pendingFlags = in.readInt();
		counterBuffers = readCounters(in);
		if (version >= 32) {
			while (in.readBoolean()) {
				retiredMonitors.add(new ProbeStats(in, version));
			}
		}
		while (in.readBoolean()) {
			// The header's enabled flag decides whether every metric in this list is read as a
			// ParentMetric or as a plain ReadableMetric.
			ReadableMetric event = header.isEnabled() ? 
					new ParentMetric() : new ReadableMetric();
			event.readFromWithKind(in, dict, resolver, version);
			events.add(event);
		}
		if (version >= 55) {
			// Streams older than version 55 leave this false, so hasConsolidated reports false for
			// them.
			extra = in.readBoolean();
		}
	}
	
	@Override
	public boolean hasConsolidated() {
		return extra;
	}
	
	@Override
	protected void writeSpecial(DataOutputStream out, byte[] buffer, Writer2 writer2,
			ProbeDescriptor metaData, Cache<Descriptor> descriptorCache, long lastNew)
			throws IOException {
		// Nothing is written unless readFrom loaded a special handler. The handler gets the first
		// child state of the descriptor passed in, or null when that descriptor has no children.
		if (specialHandler == null) {
			return;
		}
		List<StateDefinition> states = metaData.getChildren();
		StateDefinition state = states.isEmpty() ? null : states.get(0);
		specialHandler.write(out, buffer, writer2, state, descriptorCache, lastNew);
	}

	@Override
    public void visitNodes(Visitor visitor) {
    	// Only the metric list is visited, in insertion order: first the metrics read from the
    	// stream, then those added later.
    	for (Metric event : events) {
    		visitor.visit(event);
    	}
    }
	
}
