/*
 * Mutable agent state holding probe maps, parameter and descriptor stores, and reusable byte
 * buffers for serialising data. Registered probes use copy-on-write: synchronized writers build a
 * new name map, publish it to a volatile field and rebuild the activeProbes array from it.
 * getProbeByName and readers of activeProbes therefore run without locks, and each sees a complete
 * map or array.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.complexity.ComplexityMethodData;
import com.torrenex.agent.base.calltree.CallRing;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.CounterStack;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;
import com.torrenex.agent.base.util.collections.primitive.ParameterTracker;
import com.torrenex.agent.base.util.collections.primitive.ParameterTrackerBase;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Agent state information.
 */
public class ProbeState {
    public Map<Integer, CallRing> probesById;
    public ParameterTrackerBase collector = new ParameterTracker();
    public final CounterStack dataBuffer = new CounterStack();
    public NodeCollector agentSettings = new NodeCollector();
    public final Cache<Descriptor> descriptorList = new HashIdMap<Descriptor>();
    public volatile List<ComplexityMethodData> pendingEvents = new ArrayList<ComplexityMethodData>();

    /**
     * Not modified after publication; every change replaces the whole map.
     */
    private volatile Map<String, ProbeContext> probesByName = new HashMap<String, ProbeContext>();
    /**
     * Values of probesByName in map order, rebuilt after every change.
     */
    public volatile ProbeContext[] activeProbes = new ProbeContext[0];
    public volatile boolean dirty;
    public volatile boolean sessionStarted;

    public final ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
    public final DataOutputStream bufferOut = new DataOutputStream(bufferStream);
    public String agentName;
    private CallRecorder recorder;
    /**
     * Starts with 1500 bytes of capacity and grows as needed; packetOut writes into it.
     */
    public final ByteArrayOutputStream packetStream = new ByteArrayOutputStream(1500);
    public final DataOutputStream packetOut = new DataOutputStream(packetStream);

    public ProbeState(final Map<Integer, CallRing> probesById, final boolean dirty) {
        this.probesById = probesById;
        this.dirty = dirty;
    }

    public Map<Integer, CallRing> getProbesById() {
        return probesById;
    }

    /**
     * When probes share a name, only the last one in iteration order is kept.
     */
    public synchronized void setProbes(final Collection<ProbeContext> probes) {
        final Map<String, ProbeContext> newProbesByName = new HashMap<String, ProbeContext>();
        for (final ProbeContext p : probes) {
            newProbesByName.put(p.getName(), p);
        }
        replaceProbes(newProbesByName);
    }

    /**
     * Callers must hold the lock; the map is published before the array is rebuilt from it.
     */
    private void replaceProbes(final Map<String, ProbeContext> newProbesByName) {
        probesByName = newProbesByName;
        activeProbes = probesByName.values().toArray(new ProbeContext[0]);
    }

    /**
     * Drops all registered probes.
     */
    public void clear() {
        // Not synchronized itself, but setProbes takes the lock.
        setProbes(new ArrayList<ProbeContext>());
    }

    public synchronized void addProbe(final ProbeContext probeContext) {
        // Copies the current map so readers keep their old snapshot; a probe with an existing name
        // replaces it.
        final Map<String, ProbeContext> newProbesByName = new HashMap<String, ProbeContext>(probesByName);
        newProbesByName.put(probeContext.getName(), probeContext);
        replaceProbes(newProbesByName);
    }

    public ProbeContext getProbeByName(final String name) {
        return probesByName.get(name);
    }

    public synchronized void removeDisabledProbes() {
        // Clears dirty first, then keeps only probes whose data recorder is not disabled,
        // iterating the published array.
        dirty = false;
        final Map<String, ProbeContext> newProbesByName = new HashMap<String, ProbeContext>();
        for (final ProbeContext p : activeProbes) {
            if (!p.getDataRecorder().isDisabled()) {
                newProbesByName.put(p.getName(), p);
            }
        }
        replaceProbes(newProbesByName);
    }

    public CallRecorder getDataBuffer() {
        // Caches the first CallRecorder.current() result; later calls return it, even from other
        // threads.
        if (recorder == null) {
            recorder = CallRecorder.current();
        }
        return recorder;
    }
}
