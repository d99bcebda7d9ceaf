/*
 * Action that removes the colorization for the current node selection through the graph's
 * removeColorization. Its name, icon and description come from the message bundle and IconLoader.
 * The base class calls perform only when a selection has been set.
 */
package com.welneria.framework.flamegraph.action;

import com.welneria.framework.ui.IconLoader;
import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.flamegraph.FlameGraph;
import com.welneria.framework.flamegraph.FlameNode;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;

public class RemoveColorizationAction<F extends FlameNode> extends AbstractSelectionAction<F> {

    public RemoveColorizationAction(FlameGraph<F> graph) {
        super(graph);
        putValue(Action.NAME, MessageBundle.getMessage("remove.colorization.action"));
        putValue(Action.SMALL_ICON, IconLoader.REMOVE_COLORIZATION);
        putValue(Action.SHORT_DESCRIPTION, MessageBundle.getMessage("remove.colorization.description"));
    }

    @Override
    protected void perform(@NotNull FlameGraph.NodeSelection<F> selection) {
        getGraph().removeColorization(selection);
    }
}
