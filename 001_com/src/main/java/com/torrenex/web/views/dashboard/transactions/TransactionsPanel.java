/*
 * Dashboard component whose content is a TransactionGrid. setTransactions wraps each transaction
 * in a TransactionRow bound to the grid's aggregate and hands the list to the grid. The configure
 * button opens PrimaryMeasureSettings for this panel, which writes the setting and calls
 * refreshData.
 */
package com.torrenex.web.views.dashboard.transactions;

import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.views.dashboard.DashboardView;
import com.torrenex.web.views.dashboard.GridDashboardComponent;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Lists dashboard transactions in a grid.
 */ 
public class TransactionsPanel extends GridDashboardComponent
{
    public static final String ID = "dashboardTransactions";
    public static final String CONFIGURE_ID = "configureDashboardTransactions";

    public TransactionsPanel(DashboardView dashboardView)
    {
        super(dashboardView);
    }

    @Override
    protected @NotNull String getComponentId()
    {
        return ID;
    }

    @Override
    protected @NotNull String getConfigureButtonId()
    {
        return CONFIGURE_ID;
    }

    /**
     * Subclasses may supply another grid, but the casts in refreshData and setTransactions expect
     * the content to be a TransactionGrid.
     */
    protected @NotNull TransactionGrid createTransactionGrid(DashboardView dashboardView)
    {
        return new TransactionGrid(dashboardView);
    }

    @Override
    protected @NotNull ButtonDialog getConfigureAction()
    {
        return new PrimaryMeasureSettings(this);
    }

    @Override
    public void refreshData()
    {
        ((TransactionGrid)getContent()).prepareRefresh();
        super.refreshData();
    }

    public void setTransactions(Collection<DashboardTransaction> transactions2)
    {
        TransactionGrid grid = ((TransactionGrid)getContent());

        List<TransactionRow> transactions = new ArrayList<>();
        for (DashboardTransaction transaction : transactions2) {
            // Each row takes the aggregate from grid.getAggregate(), which it reads later to scale
            // its bars.
            transactions.add(new TransactionRow(grid.getAggregate(), transaction));
        }

        // An empty collection gives an empty row list.
        grid.setItems(transactions);
    }

    @Override
    protected @NotNull Component createContent(DashboardView dashboardView)
    {
        return createTransactionGrid(dashboardView);
    }
}
