/*
 * Base for actions that run on a node selection of one flame graph. Callers store the selection
 * first; actionPerformed passes it to perform only when it is non-null. With no selection the
 * action does nothing, so subclasses always receive a non-null selection.
 */
package com.welneria.framework.flamegraph.action;

import com.welneria.framework.ui.BaseAction;
import com.welneria.framework.flamegraph.FlameGraph;
import com.welneria.framework.flamegraph.FlameNode;

import java.awt.event.ActionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractSelectionAction<F extends FlameNode> extends BaseAction {
    private FlameGraph<F> graph;
    private FlameGraph.NodeSelection<F> selection;

    public AbstractSelectionAction(FlameGraph<F> graph) {
        this.graph = graph;
    }

    protected abstract void perform(@NotNull FlameGraph.NodeSelection<F> selection);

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

    @Override
    public final void actionPerformed(ActionEvent e) {
        FlameGraph.NodeSelection<F> s = getSelection();
        if (s != null) {
            perform(s);
        }
    }
}
