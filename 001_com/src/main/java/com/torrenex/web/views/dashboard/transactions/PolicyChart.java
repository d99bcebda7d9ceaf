/*
 * Draws a pie chart of policy event counts summed over the dashboard transactions, with one slice
 * each for normal, slow, very slow, error and overdue. setDashboardTransactions rebuilds the
 * series and records each slice's event type in policyEventTypes at the same index. The point
 * click handler uses that index to open the call tree filtered to the clicked type, and the legend
 * click handler uses it to track hidden types. The last collection is kept so that a theme change
 * can redraw the chart with new colors.
 */
package com.torrenex.web.views.dashboard.transactions;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.vaadin.CustomChart;
import com.torrenex.web.application.events.ThemeAware;
import com.torrenex.web.common.ThemeColors;
import com.torrenex.web.views.TelemetryNavigator;
import com.torrenex.web.views.dashboard.DashboardView;
import com.torrenex.web.views.data.transactions.CallTreeView;
import com.torrenex.web.TorrenexApplication;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.Cursor;
import com.vaadin.addon.charts.model.DataLabels;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.Legend;
import com.vaadin.addon.charts.model.PlotOptionsPie;
import com.vaadin.addon.charts.model.Tooltip;
import com.vaadin.server.Sizeable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PolicyChart extends CustomChart
    implements ThemeAware
{
    public static final String ID = "policiesChart";
    /**
     * Event type of each slice by series index, refilled in the order of the addChartItem calls;
     * both click listeners depend on this index alignment.
     */
    private List<PolicyEventType> policyEventTypes = new ArrayList<>();
    /**
     * Types whose legend entry the user has switched off, kept across redraws so that a refresh
     * does not show a hidden slice again.
     */
    private Set<PolicyEventType> disabledPolicyEventTypes = new HashSet<>();
    /**
     * Null until the first data arrives, which themeChanged checks before redrawing.
     */
    private Collection<DashboardTransaction> lastDashboardTransactions;

    public PolicyChart(DashboardView dashboardView)
    {
        super(ChartType.PIE);

        setWidth(300.0f, Sizeable.Unit.PIXELS);
        setHeightFull();
        setId(ID);

        addSerializablePointClickListener(o -> {
            int pointIndex = o.getPointIndex();
            // The "No data" placeholder item has no policy event type
            if (pointIndex >= policyEventTypes.size()) {
                return;
            }
            PolicyEventType type = policyEventTypes.get(pointIndex);
            // Passes the dashboard's selected time interval, an empty string and the clicked event
            // type to the call tree view.
            TelemetryNavigator.forComponent(PolicyChart.this).navigateTo(CallTreeView.class,
                dashboardView.getSelectedRange().getTransactionTreeInterval(), "", type);
        });

        Configuration conf = getConfiguration();
        conf.setTitle("");
        conf.getCredits().setEnabled(false);

        Legend legend = conf.getLegend();
        legend.setEnabled(true);
        legend.setBorderWidth(0);
        legend.setY(15);

        Tooltip tooltip = new Tooltip();
        tooltip.setValueDecimals(0);
        // Runs in the browser; for a slice of 12 out of 36 events it shows the name, 33% and (12).
        tooltip.setFormatter("this.point.name + ': <b>' + Math.round(this.percentage) + '%</b> (' + this.y + ')'");
        conf.setTooltip(tooltip);

        PlotOptionsPie plotOptions = new PlotOptionsPie();
        plotOptions.setCursor(Cursor.POINTER);
        plotOptions.setAnimation(false);
        plotOptions.setShowInLegend(true);

        DataLabels labels = new DataLabels();
        labels.setEnabled(false);
        plotOptions.setDataLabels(labels);

        conf.setPlotOptions(plotOptions);

        addSerializableLegendItemClickListener(o -> {
            int seriesItemIndex = o.getSeriesItemIndex();
            // Indexes past the five types belong to the placeholder slice and are ignored.
            if (seriesItemIndex < policyEventTypes.size()) {
                PolicyEventType type = policyEventTypes.get(seriesItemIndex);
                // Toggles the type: a type that is already hidden is removed and so shown again,
                // otherwise it is added as hidden.
                if (!disabledPolicyEventTypes.remove(type)) {
                    disabledPolicyEventTypes.add(type);
                }
            }
        });

        setSeriesVisibilityTogglingDisabled(false);

        // Registers the chart so that themeChanged is called when the application theme changes.
        TorrenexApplication.getInstance().addThemeListener(this);
    }

    @Override
    public void themeChanged()
    {
        if (lastDashboardTransactions != null) {
            // Rebuilding the series fetches the slice colors from ThemeColors again for the new
            // theme.
            setDashboardTransactions(lastDashboardTransactions);
        }
    }

    public void setDashboardTransactions(Collection<DashboardTransaction> dashboardTransactions)
    {
        lastDashboardTransactions = dashboardTransactions;
        long normal = 0;
        long slow = 0;
        long verySlow = 0;
        long error = 0;
        long overdue = 0;
        // Counts are summed per type across all transactions; an empty collection leaves all five
        // at zero.
        for (DashboardTransaction t : dashboardTransactions) {
            normal += t.getNormal();
            slow += t.getSlow();
            verySlow += t.getVerySlow();
            error += t.getError();
            overdue += t.getOverdue();
        }

        Configuration conf = getConfiguration();

        // Apply ordering of series
        policyEventTypes.clear();
        // All five items are added even when a count is zero, so each type keeps its fixed slice
        // index from 0 to 4.
        DataSeries policies = new DataSeries();
        addChartItem(PolicyEventType.NORMAL, normal, policies);
        addChartItem(PolicyEventType.SLOW, slow, policies);
        addChartItem(PolicyEventType.VERY_SLOW, verySlow, policies);
        addChartItem(PolicyEventType.ERROR, error, policies);
        addChartItem(PolicyEventType.OVERDUE, overdue, policies);

        // With no events the pie would be empty, so a grey slice of value 1 fills the circle at
        // index 5, past the end of policyEventTypes.
        if (normal + slow + verySlow + error + overdue == 0) {
            policies.add(new DataSeriesItem("No data", 1, ThemeColors.getGrey()));
        }

        conf.setSeries(policies);

        drawChart(conf);
    }

    private void addChartItem(PolicyEventType type, long normal, DataSeries policies)
    {
        // Added in step with the series item so that their positions match.
        policyEventTypes.add(type);
        boolean enabled = !disabledPolicyEventTypes.contains(type);
        policies.add(new PolicySeriesItem(type.toString(), normal, ThemeColors.getEventColor(type), enabled));
    }
}
