/*
 * Hot spot row that, after the base actions, lets the link generator render extra links in the row
 * and handle clicks on them.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.views.data.common.treeitems.ShowTreeItem;

public class HotSpotItem extends ShowTreeItem {

    public HotSpotItem(String description, long time, long count) {
        super(description, time, count);
    }

    @Override
    public void addTreeItemActions(StringBuilder builder) {
        super.addTreeItemActions(builder);
        // The base actions are written first, then the generator's links.
        getLinkGenerator().appendLinks(builder, this);
    }

    @Override
    public void onClientAction(String attrName, AbstractTreeGridView<?> grid) {
        super.onClientAction(attrName, grid);
        // The base class handles the action before the link generator gets it.
        getLinkGenerator().handleAction(attrName, this, grid);
    }

}
