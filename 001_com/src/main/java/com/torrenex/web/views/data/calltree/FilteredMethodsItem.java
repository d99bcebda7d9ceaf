/*
 * Fixed-label row carrying the time spent in fully filtered methods, passed in by its creator,
 * with a down-right arrow icon.
 */
package com.torrenex.web.views.data.calltree;

import com.torrenex.web.common.hierarchy.IconItem;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;

public class FilteredMethodsItem extends AbstractSampleTreeItem implements IconItem {

    public FilteredMethodsItem(long time) {
        super(time);
    }

    @Override
    public String getName() {
        return "Time in fully filtered methods";
    }

    @Override
    public FontIcon getIcon() {
       return IconSet.ARROW_DOWN_RIGHT;
    }
}
