/*
 * Action that passes the current node selection to the graph's editColorization. Its label, icon
 * and tooltip come from the message bundle and IconLoader. perform runs only when a selection is
 * present, because the base class checks for one.
 */
package com.welneria.framework.flamegraph.action;

import com.welneria.framework.ui.IconLoader;
import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.flamegraph.FlameGraph;
import com.welneria.framework.flamegraph.FlameNode;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;

public class EditColorizationAction<F extends FlameNode> extends AbstractSelectionAction<F> {

    public EditColorizationAction(FlameGraph<F> graph) {
        super(graph);
        putValue(Action.NAME, MessageBundle.getMessage("edit.colorization.action"));
        putValue(Action.SMALL_ICON, IconLoader.EDIT_COLORIZATION);
        putValue(Action.SHORT_DESCRIPTION, MessageBundle.getMessage("edit.colorization.selection.description"));
    }

    @Override
    protected void perform(@NotNull FlameGraph.NodeSelection<F> selection) {
        getGraph().editColorization(selection);
    }
}
