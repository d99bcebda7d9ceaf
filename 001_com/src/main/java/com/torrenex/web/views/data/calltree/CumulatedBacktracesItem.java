/*
 * Summary row titled "Cumulated backtraces" that sums the time and samples of its children, shown
 * with the group icon.
 */
package com.torrenex.web.views.data.calltree;

import com.torrenex.web.views.data.common.timeline.treeitems.GroupTreeItem;
import com.torrenex.web.common.hierarchy.IconItem;
import com.torrenex.web.common.hierarchy.SortableItem;
import com.vaadin.server.FontIcon;

public class CumulatedBacktracesItem extends SampleSummaryItem implements IconItem, SortableItem {

    public static final String LABEL = "Cumulated backtraces";

   @Override
    public String getName() {
        return LABEL;
    }

    @Override
    public FontIcon getIcon() {
        return GroupTreeItem.DEFAULT_ICON;
    }

    @Override
    public int getSortIndex() {
       // A sort index of -1 places it ahead of siblings that use higher indexes.
       return -1;
    }
}
