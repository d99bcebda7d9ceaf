/*
 * Readable metric that also reads its child leaves. readFromWithKind first fills this metric
 * through ReadableMetric and then reads children until a false marker. readChildren is static, so
 * other readers can parse the same child list.
 */
package com.torrenex.agent.base.metrics;

import com.torrenex.agent.base.flags.ObjectResolver;
import com.torrenex.agent.base.stream.ExtendedDataInput;
import com.torrenex.agent.base.util.collections.primitive.Dictionary;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ParentMetric extends ReadableMetric {
    private List<LeafMetric> children;

    public ParentMetric() {       
    }

    protected ParentMetric(int kind, Object key) {
        super(kind, key);
    }

    @Override
    public ReadableMetric copy() {
        return new ParentMetric(kind, getKeyObject());
    }

    @Override
    public void readFromWithKind(ExtendedDataInput in, Dictionary dict, ObjectResolver resolver, int logVersion) throws IOException {
        super.readFromWithKind(in, dict, resolver, logVersion);
        // Reading again appends to the existing list instead of replacing it.
        children = readChildren(children, in, resolver, logVersion);
    }

    @Override
    public Collection<LeafMetric> getChildren() {
        return children;
    }

    /**
     * Reads children from stream and puts it into _children_.
     * When children is null, it will be created.
     * @return child list
     */
    public static List<LeafMetric> readChildren(List<LeafMetric> children, DataInput in, ObjectResolver resolver, int logVersion) throws IOException {
        // Each child is preceded by a true marker, as writeWithChildren emits. When the first
        // boolean is false, a null list stays null.
        while (in.readBoolean()) {
            if (children == null) {
                children = new ArrayList<LeafMetric>();
            }
            LeafMetric n = new LeafMetric();
            // Children are read with readFrom only, so no dictionary values are applied to them.
            n.readFrom(in, resolver, logVersion);
            children.add(n);
        }
        return children;
    }
}
