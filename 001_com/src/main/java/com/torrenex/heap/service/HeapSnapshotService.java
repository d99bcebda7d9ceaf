/*
 * Turns heap histograms read from a connected agent into stored HEAP snapshots, either on demand
 * for one VM or on a recurring schedule driven by recording options. Both paths end in
 * buildHeapSnapshot, which merges histogram rows by normalized type name inside a SnapshotStore
 * lookup session and then saves the result. The scheduled path keeps its last-recording time in
 * the per-VM telemetry cache, so each VM's interval is measured from its own previous recording.
 */
package com.torrenex.heap.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.agent.result.EntriesResult;
import com.torrenex.agent.result.EntryRecord;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.core.service.SnapshotService;
import com.torrenex.cache.VmTelemetryCache;
import com.torrenex.connection.AgentConnection;
import com.torrenex.connection.AgentConnection.ResponseCallback;
import com.torrenex.diagnostics.AgentSession;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@Singleton
public class HeapSnapshotService implements SnapshotService {

    @Inject
    private AgentContext agentContext;
    @Inject
    private ConfigManager configManager;
    @Inject
    private SnapshotStore snapshotStore;

    @Override
    public HeapData computeHeapData(Snapshot snapshot) {
        return (HeapData)snapshotStore.loadSnapshot(snapshot);
    }

    @Override
    public Snapshot createSnapshot(VM vm) {
        // Taken before the agent round trip, so the snapshot is stamped with the request time
        // rather than the completion time.
        long timestamp = System.currentTimeMillis();
        AgentSession agentSession = agentContext.findSession(vm);
        if (agentSession != null) {
            AgentConnection connection = agentSession.getAgentConnection();
            if (connection != null && connection.isConnected()) {
                try {
                    // Blocking read of the histogram; an IOException falls through to the null
                    // result just like a missing session, a disconnected agent or an empty reply.
                    EntriesResult entries = (EntriesResult)connection.getSession(SessionId.HEAP_HISTO);
                    if (entries != null) {
                        return loadSnapshot(entries, agentSession, timestamp);
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return null;
    }

    public void recordHeap(final VmTelemetryCache telemetry, AgentConnection connection, final VM vm, final VM parent,
                           final long timestamp) {
        RecordingOptions recordingOptions = configManager.getRecordingOptions(vm);
        // Missing options are treated the same as heap recording being switched off.
        if (recordingOptions == null || !recordingOptions.isRecordHeap()) {
            return;
        }
        try {
            // The scheduling check runs before any agent request, so skipped intervals cost no
            // network traffic.
            if (shouldRecordHeap(System.nanoTime(), timestamp, recordingOptions, telemetry)) {
                connection.readTypedData(SessionId.HEAP_HISTO, null,
                        new ResponseCallback<EntriesResult>() {
                            @Override
                            public void onResponse(final EntriesResult entries) {
                                // The histogram arrives on the callback, and persisting is handed
                                // to DatabaseAccess with silent set to true; failures on either
                                // side are only logged.
                                DatabaseAccess.submit(() -> buildHeapSnapshot(entries, vm, parent, timestamp, true));
                            }

                            @Override
                            public void onError(Throwable e) {
                                AgentContext.LOG.error("heap histo on " + vm.getVerbose(), e);
                            }
                        });
            }
        } catch (Throwable e) {
            AgentContext.LOG.error("error retrieving heap data on " + vm.getVerbose(), e);
        }
    }

    private boolean shouldRecordHeap(long nanos, long timestamp, RecordingOptions recordingOptions,
                                     VmTelemetryCache telemetry) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        boolean recordHeap = false;
        int heapHours = recordingOptions.getHeapHours();
        // Elapsed milliseconds since the last recorded nanoTime; for example 7,200,000,000,000 ns
        // elapsed gives 7,200,000 ms, which passes a two-hour interval.
        long timeout = (nanos - telemetry.getTimeout()) / 1000 / 1000;
        // heapHours is multiplied as long, so long intervals stay positive.
        if (timeout >= heapHours * 60L * 60 * 1000) {
            // align the heap recordings to the hours of the day where possible
            if (heapHours <= 24) {
                // With heapHours 6, a recording happens only at hours 0, 6, 12 or 18 once six
                // hours have passed; with heapHours 5, which does not divide 24, it happens as
                // soon as five hours have passed.
                if (24 % heapHours == 0) {
                    // always fits into 24 hours evenly (1, 2, 3, 4, 6, 8, 12, 24)
                    recordHeap = hour % heapHours == 0;
                } else {
                    recordHeap = true;
                }
            } else if (heapHours % 24 == 0) {
                // only create if hour is 0
                recordHeap = hour == 0;
            } else {
                // generate on given hours interval
                recordHeap = true;
            }
        }
        if (recordHeap) {
            // The timestamp is reset only when a recording is made, so a refused hour keeps the
            // interval open and a later hour can still qualify.
            telemetry.setTimeout(nanos);
        }
        return recordHeap;
    }

    @Override
    public Snapshot loadSnapshot(EntriesResult entries, AgentSession session, long timestamp) {
        // The manual path saves with silent false and takes the parent VM from the session
        // source's parent.
        return buildHeapSnapshot(entries, session.getVm(), session.getSource().getParent().getVm(), timestamp, false);
    }

    public Snapshot buildHeapSnapshot(final EntriesResult result, VM vm, VM parent, long timestamp, boolean silent) {
        final HeapData heapData = new HeapData();
        snapshotStore.openConnection(new SnapshotStore.NameLookup() {
            // Keyed by normalized type name, so rows naming the same type are merged into one
            // entry rather than stored twice.
            Map<String, HeapData.StoreHeapEntry> entriesByType = new HashMap<>();

            @Override
            public void run() throws SQLException {
                for (EntryRecord record : result.getEntries()) {
                    String typeName = normalizeType(record.getName());
                    HeapData.StoreHeapEntry value = entriesByType.get(typeName);
                    if (value != null) {
                        // A repeated type adds its start and end values to the existing entry
                        // instead of calling lookup again.
                        value.add(record.getStart(), record.getEnd());
                    } else {
                        entriesByType.put(typeName,
                                heapData.addEntry(lookup(typeName), record.getStart(), record.getEnd()));
                    }
                }
            }
        });
        // Saving happens after the lookup session, so every merged entry is already in heapData.
        return snapshotStore.saveSnapshot(vm, parent, SnapshotType.HEAP, timestamp, silent, heapData);
    }

    private static String toJavaTypeName(String name) {
        if (name == null) {
            return "null";
        }
        // For "[[I" the loop counts two brackets and the result is "int[ ][ ]"; names without a
        // leading bracket are returned unchanged.
        if (name.startsWith("[")) {
            // array type, count the dimensions
            int i = 0;
            StringBuilder dimensions = new StringBuilder();
            while (name.charAt(i) == '[') {
                dimensions.append("[ ]");
                i++;
            }
            return charToTypeName(name, i) + dimensions;
        } else {
            return name;
        }
    }

    private static String charToTypeName(String name, int i) {
        switch (name.charAt(i)) {
        case 'L':
            // Drops the leading 'L' and the final character, so "[Ljava.lang.String;" becomes
            // "java.lang.String[ ]".
            return name.substring(i + 1, name.length() - 1);
        case 'Z':
            return "boolean";
        case 'B':
            return "byte";
        case 'C':
            return "char";
        case 'S':
            return "short";
        case 'I':
            return "int";
        case 'F':
            return "float";
        case 'J':
            return "long";
        case 'D':
            return "double";
        default:
            // Any element code other than the nine handled letters aborts the whole snapshot build
            // with a RuntimeException.
            throw new RuntimeException("unknown type " + name.charAt(i));
        }
    }

    /**
     * Package-private access point to the type-name conversion; buildHeapSnapshot uses it for
     * every histogram row.
     */
    static String normalizeType(String name) {
        return toJavaTypeName(name);
    }
}
