package com.torrenex.agent.result;

import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.probe.AggregatingPayload;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.serialization.ProtocolContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SampleBatchTest {

    /** Writing a batch starts the agent's sampler, which calls the native library: its stand-in (stubs/) is loaded. */
    @BeforeAll
    static void loadNativeLibrary() {
        PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
        System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
    }

    @Test
    void batchIsReadBackAsTheServerReadsIt() throws Exception {
        CallTreeNode tree = new CallTreeNode();
        CallTreeNode run = tree.getOrCreateChild(new CallTreeNode(null, "A", "run", 1));
        CallTreeNode query = run.getOrCreateChild(new CallTreeNode(null, "B", "query", 2));
        query.propagateTime(40);
        AggregatingPayload jdbc = new AggregatingPayload();
        jdbc.populate(1, "JDBC", 2, 40, "db");
        jdbc.add(new Payload().populate(1, "SELECT 1", 2, 40, "db"));
        Map<Payload, Payload> payloads = new HashMap<Payload, Payload>();
        payloads.put(jdbc, jdbc);
        SampleBatch batch = new SampleBatch();
        batch.getSamples().add(new SampleRecord("GET /a", 3, PolicyEventType.SLOW, 100, tree, payloads, "slow call"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        batch.write(new ProtocolContext(7), new DataOutputStream(bytes));
        SampleBatch read = new SampleBatch();
        ProtocolContext context = new ProtocolContext(7);
        read.read(context, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(1, read.getSamples().size());
        SampleRecord record = read.getSamples().get(0);
        assertEquals("GET /a", record.getTransactionName());
        assertEquals("slow call", record.getDescription());
        assertEquals(3, record.getIndex());
        assertEquals(PolicyEventType.SLOW, record.getEventType());
        assertEquals(100, record.getStartTime());
        assertEquals(tree.toString(), record.getMetrics().toString());
        Payload readJdbc = record.getPayloads(null).iterator().next();
        assertEquals("JDBC", readJdbc.getDescription());
        assertEquals("db", readJdbc.getServer());
        Payload child = readJdbc.getChildren().iterator().next();
        assertEquals("SELECT 1", child.getDescription());
        assertEquals(2, child.getCount());
        assertNull(context.get("payloadLookupMap"));
    }
}
