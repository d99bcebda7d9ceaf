/*
 * Action that returns the flame graph to its original root by calling resetRoot. Its icons are
 * loaded once into shared static fields, with the large one under "largeIcon". The action is
 * created disabled, so it has no effect from the toolbar until it is enabled.
 */
package com.welneria.framework.flamegraph.action;

import com.welneria.framework.ui.BaseAction;
import com.welneria.framework.ui.IconLoader;
import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.flamegraph.FlameGraph;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ResetRootAction extends BaseAction {
    public static final Icon smallIcon = IconLoader.load("home_16.png");
    public static final Icon largeIcon = IconLoader.load("home_24.png");

    private FlameGraph<?> graph;

    public ResetRootAction(FlameGraph<?> graph) {
        this.graph = graph;
        putValue(NAME, MessageBundle.getMessage("reset.root.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, MessageBundle.getMessage("reset.flame.graph.root.description"));
        setToolbarName(MessageBundle.getMessage("reset.root.toolbar"));
        // Created disabled; this class never enables itself.
        setActionEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.resetRoot();
    }
}
