/*
 * Row for transaction time below the sampling threshold. It holds the time passed in, shows a
 * clock icon and draws an empty bar instead of a share of the total.
 */
package com.torrenex.web.views.data.calltree;

import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.common.hierarchy.IconItem;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.server.FontIcon;

import org.jetbrains.annotations.NotNull;

public class TransactionDurationItem extends AbstractSampleTreeItem implements IconItem {

   public TransactionDurationItem(long time) {
        super(time);
    }

    @NotNull
    @Override
    public HorizontalBarState getBarState() {
        HorizontalBarState state = new HorizontalBarState();
        // Overrides the base bar, so this row's time is never drawn as a fraction of the tree
        // total.
        state.setEmpty();
        return state;
    }

    @Override
    public String getName() {
        return "Transaction duration below sampling threshold";
    }

    @Override
    public FontIcon getIcon() {
        return IconSet.CLOCK;
   }
}
