/*
 * Base for context actions that work on one flame graph. It holds the graph and a node selection;
 * callers store the selection with setSelection, and getSelection returns null until one has been
 * set.
 */
package com.welneria.framework.flamegraph.action;

import com.welneria.framework.ui.BaseContextAction;
import com.welneria.framework.flamegraph.FlameGraph;
import com.welneria.framework.flamegraph.FlameNode;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractGraphSelectionAction<F extends FlameNode> extends BaseContextAction {
    private FlameGraph<F> graph;
    private FlameGraph.NodeSelection<F> selection;

    public AbstractGraphSelectionAction(FlameGraph<F> graph) {
        this.graph = graph;
    }

    public void setSelection(FlameGraph.NodeSelection<F> selection) {
        this.selection = selection;
    }

    @Nullable
    protected FlameGraph.NodeSelection<F> getSelection() {
        return selection;
    }

    protected FlameGraph<F> getGraph() {
        return graph;
    }
}
