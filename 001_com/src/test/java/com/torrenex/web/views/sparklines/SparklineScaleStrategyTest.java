package com.torrenex.web.views.sparklines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.views.vms.tree.AbstractVmNode;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The scale rules of the VMs list, run over the tree the way VmTreeGrid attaches them.
 */
class SparklineScaleStrategyTest {

    private static final TelemetryType TYPE = new TelemetryType(new PersistentTelemetryIdentifier("heap", null), "Heap", null, true);

    /** A row with a fixed sparkline maximum. */
    static class Node extends AbstractVmNode {
        private final SparklineScale scale;

        Node(long max) {
            super(null, null);
            scale = new SparklineScale(new SparkLineData(TYPE, null, null, new long[] {max}, 0, max));
        }

        @Override
        public void initViews(VmDataHolder holder) {
        }

        @Override
        public SparklineScale getView(TelemetryType telemetryType) {
            return scale;
        }

        @Override
        public long getSortKey() {
            return 0;
        }

        @Override
        public int getChildCount() {
            return getChildren().size();
        }

        @Override
        protected String getDescription() {
            return "";
        }

        @Override
        public String getName() {
            return "";
        }
    }

    private final List<TelemetryType> types = Collections.singletonList(TYPE);

    private static double max(Node node) {
        return node.getView(TYPE).getMaxValue();
    }

    @Test
    void groupAndCommonScales() {
        // root > group a (3, 7), group b (5 > nested group c (20))
        FilterCriteria root = new FilterCriteria(new TreeDataProvider2<>(AbstractVmNode.class));
        Node a = new Node(0), a1 = new Node(3), a2 = new Node(7), b = new Node(0), b1 = new Node(5), c = new Node(0), c1 = new Node(20);
        root.addChild(a);
        a.addChild(a1);
        a.addChild(a2);
        root.addChild(b);
        b.addChild(b1);
        b.addChild(c);
        c.addChild(c1);

        root.addCalculator(AbstractVmNode.class, SparklineScaleStrategy.GROUP.createCalculator(types));
        // The direct children of a group share their largest maximum; nested groups have their own.
        assertEquals(7, max(a1));
        assertEquals(7, max(a2));
        assertEquals(5, max(b1));
        assertEquals(20, max(c1));

        Node x = new Node(4), y = new Node(9);
        FilterCriteria flat = new FilterCriteria(new TreeDataProvider2<>(AbstractVmNode.class));
        flat.addChild(x);
        x.addChild(y);
        flat.addCalculator(AbstractVmNode.class, SparklineScaleStrategy.COMMON.createCalculator(types));
        assertEquals(9, max(x));
        assertEquals(9, max(y));

        // Each JVM keeps its own maximum: no calculator.
        assertNull(SparklineScaleStrategy.SEPARATE.createCalculator(types));
    }
}
