package com.torrenex.agent.calltree;

import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.serialization.ProtocolContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class CallTreeNodeTest {

    /** The sampler thread's setup calls the native library: its stand-in (stubs/) is loaded. */
    @BeforeAll
    static void loadNativeLibrary() {
        PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
        System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
    }

    /** Records one stack path into the tree, the first frame below the root. */
    private static void record(CallTreeNode root, long time, String... frames) {
        CallTreeNode node = root;
        for (String frame : frames) {
            String[] parts = frame.split("\\.");
            node = node.getOrCreateChild(new CallTreeNode(null, parts[0], parts[1], 1));
        }
        node.propagateTime(time);
    }

    @Test
    void equalPathsShareNodesAndTheTreeSurvivesWriteAndRead() throws Exception {
        CallTreeNode root = new CallTreeNode();
        record(root, 30, "A.run", "B.work");
        record(root, 20, "A.run", "B.work");
        record(root, 50, "A.run", "C.idle");

        CallTreeNode a = root.getChild(new CallTreeNode(null, "A", "run", 1));
        assertEquals(100, root.getTime());
        assertEquals(2, a.getChildCount());
        assertEquals(50, ((CallTreeNode) a.getChild(new CallTreeNode(null, "B", "work", 1))).getTime());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        root.write(new ProtocolContext(1), new DataOutputStream(bytes));
        CallTreeNode read = new CallTreeNode();
        ProtocolContext context = new ProtocolContext(1);
        read.read(context, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(root.toString(), read.toString());
        CallTreeNode readB = ((CallTreeNode) read.getChild(new CallTreeNode(null, "A", "run", 1)))
                .getChild(new CallTreeNode(null, "B", "work", 1));
        assertNotNull(readB);
        assertEquals(50, readB.getTime());
        assertSame(read, ((CallTreeNode) readB.getParent()).getParent());
        assertNull(context.getAttribute("payloadLookupMap"));
    }

    @Test
    void collapseTreeSumsSelfTimePerMethod() {
        CallTreeNode root = new CallTreeNode();
        record(root, 30, "A.run", "B.work");
        record(root, 20, "C.main", "B.work");
        record(root, 50, "A.run");

        CallTreeNode collapsed = root.collapseTree();

        CallTreeNode b = collapsed.getChild(new CallTreeNode(null, "B", "work", -1));
        assertEquals(50, b.getTime());
        assertEquals(2, b.getChildCount());
        assertEquals(50, ((CallTreeNode) collapsed.getChild(new CallTreeNode(null, "A", "run", -1))).getTime());
        assertNull(collapsed.getChild(new CallTreeNode(null, "C", "main", -1)));
    }

    @Test
    void mergedChildReplacesTheEqualOneInTheSelfTime() {
        CallTreeNode root = new CallTreeNode();
        record(root, 30, "A.run");
        CallTreeNode other = new CallTreeNode();
        record(other, 80, "A.run");

        root.mergeChildren(other);
        root.setTime(100);

        assertEquals(20, root.getSelfTime());
    }

    private static StackTraceElement frame(String className, String method, int line) {
        return new StackTraceElement(className, method, null, line);
    }

    /** Stacks innermost first, as the sampler thread dumps them. */
    private static StackTraceElement[] stack(StackTraceElement innermost) {
        return new StackTraceElement[] {innermost, frame("app.Service", "run", 20),
                frame("com.torrenex.agent.base.Probe", "enter", 5),
                frame("java.util.concurrent.Executors$RunnableAdapter", "call", 539),
                frame("java.util.concurrent.FutureTask", "run", 264), frame("app.Main", "main", 10)};
    }

    @Test
    void samplesChargeTheFramesTheyShareWithTheLastSample() {
        SamplingFilter filter = SamplingFilter.create(new SamplingOptions().initDefault(), true);
        SampleContext context = new SampleContext(0, null, null);
        CallTreeNode keys = new CallTreeNode();

        context.recordSample(filter, stack(frame("app.Dao", "load", 30)), 5_000_000, keys);
        context.recordSample(filter, stack(frame("app.Dao", "parse", 40)), 7_000_999, keys);
        // nothing kept in common: the time goes to a filtered node
        context.recordSample(filter, new StackTraceElement[] {frame("java.lang.Thread", "sleep", 1)}, 1_000, keys);

        CallTreeNode tree = context.getCallTree();
        // JDK frames are compacted into the first one, the agent's own frames left out
        CallTreeNode service = tree.getChild(new CallTreeNode(null, "app.Main", "main", -1))
                .getChild(new CallTreeNode(null, "java.util.concurrent.FutureTask", "run", 10))
                .getChild(new CallTreeNode(null, "app.Service", "run", -1));
        assertEquals(7_000_000, service.getTime());
        assertEquals(0, service.getChildCount());
        assertEquals(1_000, ((CallTreeNode) tree.getChild(new CallTreeNode(null, ".filtered", "", 0))).getTime());
    }

    @Test
    void sampleWithoutStacksChargesItsTimeToTheBelowNode() {
        SampleContext context = new SampleContext(1_000, null, null);

        context.markBelowIfEmpty(6_000);

        assertEquals(5_000, ((CallTreeNode) context.getCallTree().getChild(new CallTreeNode(null, ".below", "", 0))).getTime());
    }
}
