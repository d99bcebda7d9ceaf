package com.welneria.framework.flamegraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.text.AttributeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a flame graph: a name and a total that includes the totals of its children. Relative
 * to an origin node, a node's width is its share of the origin's total, and its offset is the
 * share taken by everything left of it under the origin. Both are fractions of the origin's width.
 */
public class FlameNode {
    @Nullable
    private final FlameNode parent;
    private final List<FlameNode> children = new ArrayList<>();
    private final char[] name;
    private final long total;
    private final int depth;

    /**
     * Origin of the cached offset; null when nothing is cached.
     */
    private FlameNode offsetOrigin;
    private float offset;

    /**
     * Creates a node and appends it to the children of the parent.
     */
    public FlameNode(@Nullable FlameNode parent, @NotNull String name, long total) {
        this.parent = parent;
        this.name = name.toCharArray();
        this.total = total;
        this.depth = parent == null ? 0 : parent.depth + 1;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    @Nullable
    public FlameNode getParent() {
        return parent;
    }

    @NotNull
    public List<? extends FlameNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public long getTotal() {
        return total;
    }

    /**
     * The number of ancestors; the row of the node when the tree's root is shown.
     */
    public int getDepth() {
        return depth;
    }

    public char[] getNameChars() {
        return name;
    }

    public String getName() {
        return new String(name);
    }

    /**
     * True for the node itself and for every node below it.
     */
    public boolean isDescendantOf(@NotNull FlameNode node) {
        for (FlameNode n = this; n != null; n = n.parent) {
            if (n == node) {
                return true;
            }
        }
        return false;
    }

    /**
     * The share of the origin's total that this node takes.
     */
    public float getWidth(@NotNull FlameNode origin) {
        return origin.total == 0 ? 0 : (float)total / origin.total;
    }

    /**
     * The share of the origin's total that lies left of this node: the totals of the earlier
     * siblings of this node and of each ancestor up to the origin. An ancestor of the origin starts
     * at 0. The value is kept until {@link #reset()}.
     */
    public float getOffset(@NotNull FlameNode origin) {
        if (offsetOrigin != origin) {
            offset = computeOffset(origin);
            offsetOrigin = origin;
        }
        return offset;
    }

    private float computeOffset(FlameNode origin) {
        if (this == origin || parent == null || !isDescendantOf(origin)) {
            return 0;
        }
        long left = 0;
        for (FlameNode sibling : parent.children) {
            if (sibling == this) {
                break;
            }
            left += sibling.total;
        }
        return parent.getOffset(origin) + (origin.total == 0 ? 0 : (float)left / origin.total);
    }

    /**
     * Forgets the cached offset, for when the origin changes.
     */
    public void reset() {
        offsetOrigin = null;
    }

    /**
     * The text shown for the node; subclasses may add styled spans.
     */
    @NotNull
    public NodeLabel getLabel() {
        return new NodeLabel(getName(), Collections.emptyList());
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * A label text with styled parts.
     */
    public static class NodeLabel {
        private final String text;
        private final List<TextSpan> spans;

        public NodeLabel(@NotNull String text, @NotNull List<TextSpan> spans) {
            this.text = text;
            this.spans = spans;
        }

        public String getText() {
            return text;
        }

        public List<TextSpan> getSpans() {
            return spans;
        }
    }

    /**
     * Character attributes for a part of a label text.
     */
    public static class TextSpan {
        private final int start;
        private final int length;
        private final AttributeSet attributes;

        public TextSpan(int start, int length, @NotNull AttributeSet attributes) {
            this.start = start;
            this.length = length;
            this.attributes = attributes;
        }

        public int getStart() {
            return start;
        }

        public int getLength() {
            return length;
        }

        public AttributeSet getAttributes() {
            return attributes;
        }
    }
}
