/*
 * Fixed-label row for unsampled time before a policy violation, holding the time given to it and
 * shown with a racing icon.
 */
package com.torrenex.web.views.data.calltree;

import com.torrenex.web.common.hierarchy.IconItem;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;

public class UnsampledTimeItem extends AbstractSampleTreeItem implements IconItem {

    public UnsampledTimeItem(long time) {
        super(time);
    }

    @Override
    public String getName() {
        return "Unsampled time before policy violation";
    }

    @Override
    public FontIcon getIcon() {
        return IconSet.RACING;
    }
}
