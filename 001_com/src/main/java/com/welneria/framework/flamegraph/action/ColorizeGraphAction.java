/*
 * Action that colorizes the whole flame graph by calling colorize, with no node selection
 * involved. Both icons are loaded once into static fields that every instance shares. The large
 * icon is stored under the "largeIcon" key next to SMALL_ICON, and a toolbar label is set.
 */
package com.welneria.framework.flamegraph.action;

import com.welneria.framework.ui.BaseAction;
import com.welneria.framework.ui.IconLoader;
import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.flamegraph.FlameGraph;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ColorizeGraphAction extends BaseAction {
    public static final Icon smallIcon = IconLoader.load("colorize_16.png");
    public static final Icon largeIcon = IconLoader.load("colorize_24.png");

    private FlameGraph<?> graph;

    public ColorizeGraphAction(FlameGraph<?> graph) {
        this.graph = graph;
        putValue(NAME, MessageBundle.getMessage("colorize.graph.action"));
        putValue(SMALL_ICON, smallIcon);
        // The large icon uses a custom key string because it has no standard Action constant here.
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, MessageBundle.getMessage("colorize.flame.graph.action"));
        setToolbarName(MessageBundle.getMessage("colorize.toolbar"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        graph.colorize();
    }
}
