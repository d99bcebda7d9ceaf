/*
 * Action that moves the flame graph back to its previous root by calling previousRoot. It shares
 * its icons through static fields and stores the large one under "largeIcon". It is created
 * disabled, so it does nothing from the toolbar until it is enabled.
 */
package com.welneria.framework.flamegraph.action;

import com.welneria.framework.ui.BaseAction;
import com.welneria.framework.ui.IconLoader;
import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.flamegraph.FlameGraph;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class PreviousRootAction extends BaseAction {
    public static final Icon smallIcon = IconLoader.load("root_reset_16.png");
    public static final Icon largeIcon = IconLoader.load("root_reset_24.png");

    private FlameGraph<?> graph;

    public PreviousRootAction(FlameGraph<?> graph) {
        this.graph = graph;
        putValue(NAME, MessageBundle.getMessage("previous.root.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, MessageBundle.getMessage("previous.flame.graph.root.description"));
        setToolbarName(MessageBundle.getMessage("previous.root.toolbar"));
        // Starts disabled; nothing in this class turns it on.
        setActionEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.previousRoot();
    }
}
