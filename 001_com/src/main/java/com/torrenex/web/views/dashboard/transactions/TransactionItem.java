/*
 * Grid row that wraps one DashboardTransaction. The label is HTML made of the icon for the
 * transaction's kind followed by the formatted name. Equality depends only on the exact class and
 * the wrapped transaction.
 */
package com.torrenex.web.views.dashboard.transactions;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.web.common.grid.GridItem;
import com.torrenex.web.common.widgets.IconHtml;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.IconStyle;
import com.torrenex.web.config.recording.transactions.TransactionKind;
import com.vaadin.server.FontIcon;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as value object row for the GridDashboardComponent.
 */
public abstract class TransactionItem extends GridItem
{
    private DashboardTransaction transaction;

    protected TransactionItem(DashboardTransaction transaction)
    {
        this.transaction = transaction;
    }
    
    public DashboardTransaction getTransaction()
    {
        return transaction;
    }

    public String getTransactionName()
    {
        return transaction.getName();
    }

    public @NotNull String getLabel()
    {
        // The icon markup comes first, with right spacing, so that the name follows it.
        return IconHtml.toHtml(getIcon(), IconStyle.RIGHT_SPACING) + NameFormatter.formatName(transaction.getName(), false);
    }

    public FontIcon getIcon()
    {
        // Transaction types with no matching kind get IconSet.EMPTY instead of a null icon.
        TransactionKind transactionKind = TransactionKind.findByType(transaction.getTransactionType());

        return transactionKind != null ? transactionKind.getIcon() : IconSet.EMPTY;
    }

    @Override
    public void onSelect(GridItem item)
    {
        super.onSelect(item);
        // Selecting copies the other item's transaction into this one; the argument must be a
        // TransactionItem or the cast throws ClassCastException.
        transaction = ((TransactionItem) item).transaction;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransactionItem that = (TransactionItem) o;

        // A null wrapped transaction would throw here and in hashCode, so items need a non-null
        // transaction.
        if (!transaction.equals(that.transaction)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        return transaction.hashCode();
    }

}
