package com.torrenex.agent.calltree;

import com.torrenex.agent.serialization.ProtocolContext;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class CallTreeNodeTest {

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
}
