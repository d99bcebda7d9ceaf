/*
 * Action that makes the selected node the graph's root by passing the selection to setAsRoot. Its
 * icons are loaded once into static fields and the large one is stored under "largeIcon". The base
 * class runs perform only when a selection is present.
 */
package com.welneria.framework.flamegraph.action;

import com.welneria.framework.ui.IconLoader;
import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.flamegraph.FlameGraph;
import com.welneria.framework.flamegraph.FlameNode;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class SetAsRootAction<F extends FlameNode> extends AbstractSelectionAction<F> {
    public static final Icon smallIcon = IconLoader.load("root_set_16.png");
    public static final Icon largeIcon = IconLoader.load("root_set_24.png");

    public SetAsRootAction(FlameGraph<F> graph) {
        super(graph);
        putValue(NAME, MessageBundle.getMessage("set.as.root.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, MessageBundle.getMessage("set.as.flame.graph.root.description"));
    }

    @Override
    protected void perform(@NotNull FlameGraph.NodeSelection<F> selection) {
        getGraph().setAsRoot(selection);
    }
}
