/*
 * Action that asks the graph to add a colorization for the current node selection. Its name, icon
 * and tooltip text come from the message bundle and IconLoader. The base class calls perform only
 * after a selection has been set.
 */
package com.welneria.framework.flamegraph.action;

import com.welneria.framework.ui.IconLoader;
import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.flamegraph.FlameGraph;
import com.welneria.framework.flamegraph.FlameNode;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;

public class AddColorizationAction<F extends FlameNode> extends AbstractSelectionAction<F> {

    public AddColorizationAction(FlameGraph<F> graph) {
        super(graph);
        putValue(Action.NAME, MessageBundle.getMessage("add.colorization.action"));
        putValue(Action.SMALL_ICON, IconLoader.ADD_COLORIZATION);
        putValue(Action.SHORT_DESCRIPTION, MessageBundle.getMessage("add.colorization.selection.description"));
    }

    @Override
    protected void perform(@NotNull FlameGraph.NodeSelection<F> selection) {
        getGraph().addColorization(selection);
    }
}
