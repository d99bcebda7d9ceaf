/*
 * Represents one sampled transaction with its name, optional description, index, event type, start
 * time, call-tree metrics and optional payloads, and encodes it for the agent protocol. Payloads
 * sit in maps keyed by themselves so an equal payload added later merges into the stored one.
 * Payload strings go out once in a numbered key table, which write and read publish in the
 * protocol context under payloadLookupMap while payload entries are processed. Keyed payloads and
 * the VM name are not encoded.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.probe.AggregatingPayload;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.util.ClassNames;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SampleRecord implements ProtocolMessage {

    private String transactionName;
    private int index;
    private PolicyEventType eventType;
    private long startTime;
    /**
     * Filled in place by read when built with the package-private constructor; the public
     * constructor takes it from the caller.
     */
    private final CallTreeNode metrics;
    /**
     * Unkeyed payloads, the only payload map write encodes; each key maps to itself so get returns
     * the stored instance to merge into.
     */
    private Map<Payload, Payload> payload;
    private transient Map<String, Map<Payload, Payload>> payloadByKey;
    private transient String vmName;
    private String description;

    /**
     * Decoding constructor: metrics must exist before read, which calls metrics.read.
     */
    SampleRecord() {
        metrics = new CallTreeNode();
    }

    public SampleRecord(String transactionName, int index, PolicyEventType eventType, long startTime, CallTreeNode result, Map<Payload, Payload> payload,
            Object description) {
        this.transactionName = transactionName;
        this.index = index;
        this.eventType = eventType;
        this.startTime = startTime;
        this.metrics = result;
        this.payload = payload;
        if (description != null) {
            this.description = description.toString();
        }
    }

    public Set<String> getPayloadKeys() {
        if (payloadByKey == null) {
            return Collections.emptySet();
        }
        return payloadByKey.keySet();
    }

    /**
     * A null key selects the unkeyed payloads, otherwise that key's group; returns a live key-set
     * view or an empty set.
     */
    public Set<Payload> getPayloads(String key) {
        if (key == null) {
            if (payload != null) {
                return payload.keySet();
            }
        } else if (payloadByKey != null) {
            Map<Payload, Payload> payloadEntryMap = payloadByKey.get(key);
            if (payloadEntryMap != null) {
                return payloadEntryMap.keySet();
            }
        }
        return Collections.emptySet();
    }

    /**
     * Keyed adds store the result of payload.copy() for a new entry, while unkeyed adds store the
     * caller's instance itself.
     */
    public void addPayload(Payload payload, String key) {
        if (payloadByKey == null) {
            payloadByKey = new HashMap<String, Map<Payload,Payload>>();
        }
        Map<Payload, Payload> payloadEntryMap = payloadByKey.get(key);
        if (payloadEntryMap == null) {
            payloadEntryMap = new HashMap<Payload, Payload>();
            payloadByKey.put(key, payloadEntryMap);
        }
        putEntry(payloadEntryMap, payload, true);
    }

    public void addPayload(Payload payload) {
        if (this.payload == null) {
            this.payload = new HashMap<Payload, Payload>();
        }
        putEntry(this.payload, payload, false);
    }

    /**
     * If an equal payload is present it absorbs the new one via merge; otherwise the new or copied
     * instance becomes both key and value.
     */
    private static void putEntry(Map<Payload, Payload> payloadEntryMap, Payload payload, boolean copyPayload) {
        Payload existing = payloadEntryMap.get(payload);
        if (existing == null) {
            Payload toBeAdded;
            if (copyPayload) {
                toBeAdded = payload.copy();
            } else {
                toBeAdded = payload;
            }
            payloadEntryMap.put(toBeAdded, toBeAdded);
        } else {
            existing.merge(payload);
        }
    }

    @Override
    public void read(ProtocolContext context, DataInputStream dIn) throws IOException {
        transactionName = dIn.readUTF();
        // The description is on the wire only under V4; this check must match write's.
        if (context.supports(ProtocolVersion.V4)) {
            description = ListStreams.readOptionalUTF(dIn);
        }
        // Index travels as a 16-bit short, so only values from -32768 to 32767 come back
        // unchanged.
        index = dIn.readShort();
        eventType = PolicyEventType.getBySamplingIdentifier(dIn.readByte());
        startTime = dIn.readLong();
        metrics.read(context, dIn);
        boolean attached = dIn.readBoolean();
        if (attached) {
            // Inverse of write's table, number to key, so payload reads can resolve key numbers.
            Map<Integer, String> keyByNumber = new HashMap<Integer, String>();
            int numKeys = dIn.readInt();
            for (int i = 0; i < numKeys; i++) {
                int number = dIn.readInt();
                String key = dIn.readUTF();
                keyByNumber.put(number, key);
            }
            context.put("payloadLookupMap", keyByNumber);
            try {
                int numPayloads = dIn.readInt();
                for (int i = 0; i < numPayloads; i++) {
                    AggregatingPayload payload = new AggregatingPayload();
                    payload.read(context, dIn);
                    addPayload(payload);
                }
            } finally {
                // Cleared in finally so later messages never see this record's table, even after
                // an IOException.
                context.put("payloadLookupMap", null);
            }
        }
    }

    /*
     * data structure:
     * String: transaction name
     * [if protocol V4 is supported:
     * optional String: description
     * ]
     * short: index
     * byte: event type identifier
     * long: start time
     * metrics
     * boolean: is payload data attached
     * [if yes:
     * int: number of keys for payload
     * [for each key:
     * int: number of key
     * String: key
     * ]
     * int: number of payload elements
     * [for each payload element:
     * payload element
     * ]
     * ]
     */
    @Override
    public void write(ProtocolContext context, DataOutputStream dOut) throws IOException {
        // writeUTF rejects strings over 65535 encoded bytes; 10,000 chars take at most 30,000
        // bytes, so the cut keeps the name encodable.
        if (transactionName.length() > 10_000) {
            dOut.writeUTF(transactionName.substring(0, 10_000));
        } else {
            dOut.writeUTF(transactionName);
        }
        if (context.supports(ProtocolVersion.V4)) {
            ListStreams.writeOptionalUTF(dOut, description);
        }
        dOut.writeShort(index);
        dOut.writeByte(eventType.getSamplingIdentifier());
        dOut.writeLong(startTime);
        metrics.write(context, dOut);
        // A null map sends false; an empty non-null map still sends true, an empty table and zero
        // payloads.
        if (payload == null) {
            dOut.writeBoolean(false);
        } else {
            dOut.writeBoolean(true);
            // Numbers start at 1, and each collectKeys call returns the next number, threading the
            // counter through all payloads.
            int key = 1;
            Map<String, Integer> keyNumberMap = new HashMap<String, Integer>();
            for (Payload entry : payload.keySet()) {
                key = entry.collectKeys(keyNumberMap, key);
            }
            // The table precedes the payloads so the reader can install it before decoding them.
            dOut.writeInt(keyNumberMap.size());
            for (Map.Entry<String, Integer> entry : keyNumberMap.entrySet()) {
                dOut.writeInt(entry.getValue().intValue());
                ClassNames.writeTruncatedUTF(dOut, entry.getKey());
            }
            context.put("payloadLookupMap", keyNumberMap);
            try {
                dOut.writeInt(payload.size());
                for (Payload entry : payload.keySet()) {
                    entry.write(context, dOut);
                }
            } finally {
                context.put("payloadLookupMap", null);
            }
        }
    }

    public PolicyEventType getEventType() {
        return eventType;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public int getIndex() {
        return index;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public CallTreeNode getMetrics() {
        return metrics;
    }

    @Override
    public ProtocolVersion getProtocolRequirement() {
        return ProtocolVersion.V1;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public String getVmName() {
        return vmName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SampleResultEntry{");
        sb.append("transactionName='").append(transactionName).append('\'');
        sb.append(", startTime=").append(startTime);
        sb.append(", vmName='").append(vmName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
