package com.torrenex.agent.sampling;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.trace.MetricsContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class TransactionTest {

    private static final String NORMAL = TransactionTreePolicyType.NORMAL.getTypeString();

    private final Transaction keys = new Transaction();

    /** The registry associates threads with the native side: its stand-in (stubs/) is loaded. */
    @BeforeAll
    static void loadNativeLibrary() {
        PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
        System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
    }

    /** Records one call of the transaction below the parent, with one payload. */
    private Transaction record(Transaction parent, SampleSource source, long time, String payload) {
        Transaction node = parent.getOrCreateChild(keys.keyFor(source, NORMAL));
        node.addTime(time);
        node.addCount(1);
        if (payload != null) {
            node.addPayload(new Payload().populate(1, payload, 1, time, null));
        }
        return node;
    }

    @Test
    void callsOfOneTransactionShareANodeAndAggregateIntoACopy() throws Exception {
        SampleSource web = SampleSource.create("GET /a", TransactionType.WEB.getId(), 7);
        SampleSource remote = SampleSource.create("rmi", TransactionType.REMOTE.getId(), 8);
        Transaction root = new Transaction();
        Transaction a = record(root, web, 30, "SELECT 1");
        assertSame(a, record(root, web, 20, "SELECT 1"));
        record(a, remote, 5, null);
        // a node without data is left out when merging
        root.getOrCreateChild(keys.keyFor(remote, NORMAL));

        AggregatingVisitor visitor = new AggregatingVisitor(true);
        visitor.setRoot(root);
        root.visit(visitor);
        Transaction copy = visitor.getCurrent();

        assertEquals(1, copy.getChildCount());
        Transaction copyA = copy.getChild(keys.keyFor(web, NORMAL));
        assertEquals(50, copyA.getTime());
        assertEquals(2, copyA.getCount());
        Payload payload = copyA.getPayloads().iterator().next();
        assertEquals(1, copyA.getPayloads().size());
        assertEquals(2, payload.getCount());
        assertEquals(50, payload.getTime());
        Transaction copyRemote = copyA.getChild(keys.keyFor(remote, NORMAL));
        assertEquals(5, copyRemote.getTime());
        assertEquals("GET /a", copyRemote.getTrace().getFirst().getName());
    }

    @Test
    void treeSurvivesWriteAndReadWithEachSourceSentOnce() throws Exception {
        SampleSource web = SampleSource.create("GET /a", TransactionType.WEB.getId(), 7);
        Transaction root = new Transaction();
        Transaction a = record(root, web, 30, "SELECT 1");
        record(a, web, 10, "SELECT 2");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ProtocolContext out = new ProtocolContext(1);
        root.write(out, new DataOutputStream(bytes));
        Transaction read = new Transaction();
        ProtocolContext in = new ProtocolContext(1);
        read.read(in, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        Transaction readA = read.getChild(keys.keyFor(web, NORMAL));
        assertEquals(30, readA.getTime());
        assertEquals("SELECT 1", readA.getPayloads().iterator().next().getDescription());
        Transaction readInner = readA.getChild(keys.keyFor(web, NORMAL));
        assertEquals(10, readInner.getTime());
        assertEquals("SELECT 2", readInner.getPayloads().iterator().next().getDescription());
        // the source is read once and shared by both nodes
        assertSame(readA.getInfo(), readInner.getInfo());
        assertEquals(7, readA.getInfo().getId());
        assertNull(out.get("sentIdSet"));
        assertNull(in.get("lookupMap"));
        assertNull(in.getAttribute("payloadLookupMap"));
    }

    @Test
    void transactionsOfEachThreadAreMergedIntoTheSnapshotOnce() throws Exception {
        // as the woven code's handler starts and stops them
        Runnable request = () -> {
            MetricsContext context = CallTreeRegistry.getInstance().getThreadContext();
            context.startNamedTransaction("GET /orders", TransactionType.WEB, true, null, null, null, 0);
            context.startNamedTransaction("OrderDao.load", TransactionType.POJO, true, null, null, null, 0);
            context.stopTransaction(null);
            context.stopTransaction(null);
        };
        Thread other = new Thread(request);
        other.start();
        other.join();
        request.run();

        Transaction tree = CallTreeRegistry.getInstance().takeSnapshot(-1, false).getTree();
        Transaction web = tree.getChild(keys.keyFor(SampleSource.create("GET /orders", TransactionType.WEB.getId(), 0), NORMAL));
        assertEquals(2, web.getCount());
        assertEquals(1, web.getChildCount());
        assertEquals(2, ((Transaction) web.getChild(keys.keyFor(SampleSource.create("OrderDao.load", TransactionType.POJO.getId(), 0), NORMAL))).getCount());
        // what was exported is not exported again
        assertNull(CallTreeRegistry.getInstance().takeSnapshot(-1, false).getTree()
                .getChild(keys.keyFor(SampleSource.create("GET /orders", TransactionType.WEB.getId(), 0), NORMAL)));
    }
}
