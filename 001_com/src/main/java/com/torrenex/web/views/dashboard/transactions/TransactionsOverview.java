/*
 * Combines the transactions grid panel and the policy pie chart and hands both the same
 * transaction collection. The constructor only creates the two components. The caller then places
 * them either with buildLayout, side by side with the grid taking the free width, or with
 * addToLayout, stacked in the caller's own vertical layout with the grid's height limited and the
 * chart centered.
 */
package com.torrenex.web.views.dashboard.transactions;

import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.web.views.dashboard.DashboardView;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.Collection;

public class TransactionsOverview extends CustomComponent
{
    private TransactionsPanel transactionsPanel;
    private PolicyChart policyChart;

    public TransactionsOverview(DashboardView dashboardView)
    {
        setSizeFull();

        // ---------- TRANSACTIONS PANEL
        transactionsPanel = new TransactionsPanel(dashboardView);

        // ---------- POLICY EVENTS PANEL
        policyChart = new PolicyChart(dashboardView);
    }

    public void buildLayout()
    {
        transactionsPanel.fillSpace();
        
        HorizontalLayout layout = new HorizontalLayout();
        layout.setSizeFull();
        layout.setSpacing(false);
        layout.addComponent(transactionsPanel);
        // Expand ratio 1 gives the grid all the width not used by the chart's fixed 300 pixels.
        layout.setExpandRatio(transactionsPanel, 1);
        layout.addComponent(policyChart);

        setCompositionRoot(layout);
    }

    public void addToLayout(VerticalLayout layout)
    {
        transactionsPanel.limitHeight();
        layout.addComponent(transactionsPanel);
        layout.addComponent(policyChart);
        layout.setComponentAlignment(policyChart, Alignment.MIDDLE_CENTER);
    }

    public void setTransactions(Collection<DashboardTransaction> transactions)
    {
        transactionsPanel.setTransactions(transactions);
        policyChart.setDashboardTransactions(transactions);
    }
}
