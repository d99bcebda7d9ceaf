/*
 * Group node titled "Cumulated backtraces" that the hot spot tree views insert under an item to
 * hold its backtrace children, shown with the default icon.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.web.common.hierarchy.IconItem;
import com.torrenex.web.common.hierarchy.SortableItem;
import com.torrenex.web.views.data.common.timeline.treeitems.GroupTreeItem;
import com.vaadin.server.FontIcon;

public class CumulatedBacktraceNode extends GroupTreeItem implements IconItem, SortableItem {

    public static final String TITLE = "Cumulated backtraces";

    public CumulatedBacktraceNode() {
        super(TITLE);
    }

    @Override
    public FontIcon getIcon() {
        return DEFAULT_ICON;
    }

    @Override
    public int getSortIndex() {
        // Fixed index of -1, below any non-negative index a sibling reports.
        return -1;
    }

}
