package com.torrenex.callsite;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.tree.Node;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CountCollectorTest {

    /** A plain transaction node; children are added by createChild with the key's identity. */
    static class TestNode extends Node<String, TestNode> {
        final String name;
        final TransactionType type;
        final String policy;
        final long count;
        final long time;

        TestNode(String name, TransactionType type, String policy, long count, long time) {
            this.name = name;
            this.type = type;
            this.policy = policy;
            this.count = count;
            this.time = time;
        }

        TestNode add(TestNode child) {
            addChild(child);
            return this;
        }

        @Override
        protected TreeNode createChildInt(TreeNode key) {
            return key;
        }

        @Override public String getInfo() { return name; }
        @Override public String getName() { return name; }
        @Override public TransactionType getTransactionType() { return type; }
        @Override public String getPolicyTypeString() { return policy; }
        @Override public long getCount() { return count; }
        @Override public long getTime() { return time; }
        @Override public ProtocolVersion getProtocolRequirement() { return ProtocolVersion.V1; }
        @Override public int compareTo(Object o) { return name.compareTo(((TestNode) o).name); }
    }

    @Test
    void countsByPolicyTypeWithErrorMessagesAsErrorsAndRemotesLeftOut() {
        TestNode root = new TestNode(null, null, null, 0, 0)
                .add(new TestNode("/a", TransactionType.WEB, "normal", 3, 30)
                        .add(new TestNode("R1:5:1", TransactionType.REMOTE, "normal", 7, 70)))
                .add(new TestNode("/b", TransactionType.WEB, "verySlow", 1, 10))
                .add(new TestNode("Bean.run", TransactionType.POJO, "java.lang.IllegalStateException: x", 2, 20))
                .add(new TestNode("Bean.wait", TransactionType.POJO, "partial", 4, 40));

        CountCollector collector = new CountCollector();
        root.visit(collector);

        CountCollector.TransactionCounts totals = collector.getTotals();
        assertEquals(3, totals.getNormal());
        assertEquals(1, totals.getVerySlow());
        assertEquals(2, totals.getError());
        assertEquals(6, totals.total());
        // partial nodes add time without a count
        assertEquals(100, totals.getTime());
        assertEquals(4, collector.getWebTotals().total());
        assertEquals(40, collector.getWebTotals().getTime());
    }
}
