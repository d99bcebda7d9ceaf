/*
 * Draws a dashboard chart that combines a transactions line with stacked alert-count columns for
 * error, warning and info alerts, on two y axes sharing a datetime x axis. Callers pass timeline
 * data to update, which skips the work when range, VM, type, last data time and data all match the
 * last draw. Otherwise redraw rebuilds every series and the x axis, then stores its inputs and a
 * fresh alert index in fields. Those fields feed the later steps: themeChanged redraws from them,
 * alert clicks and the "Show alert details" item look up the index by date, and the context menus
 * snap dates to the stored timeline's points.
 */
package com.torrenex.web.views.dashboard.alerts;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.util.TimeSlot;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.TimelineType;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.vaadin.CustomChart;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ThemeAware;
import com.torrenex.web.common.CustomContextMenu;
import com.torrenex.web.common.ChartThemes;
import com.torrenex.web.common.ThemeColors;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.views.TelemetryNavigator;
import com.torrenex.web.views.widgets.DateProvider;
import com.torrenex.web.views.data.common.telemetry.TelemetryActions;
import com.torrenex.web.views.data.common.telemetry.TelemetryAction;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.Cursor;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.Labels;
import com.vaadin.addon.charts.model.ListSeries;
import com.vaadin.addon.charts.model.Marker;
import com.vaadin.addon.charts.model.PlotOptionsColumn;
import com.vaadin.addon.charts.model.PlotOptionsLine;
import com.vaadin.addon.charts.model.Series;
import com.vaadin.addon.charts.model.Shape;
import com.vaadin.addon.charts.model.Stacking;
import com.vaadin.addon.charts.model.XAxis;
import com.vaadin.addon.charts.model.YAxis;
import com.vaadin.addon.charts.model.style.Color;
import com.vaadin.addon.charts.model.style.Style;
import com.vaadin.contextmenu.ContextMenu;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class TimelineComponent extends CustomComponent implements ThemeAware {
    /**
     * Axis indices follow the order in which initChart adds the y axes: the transactions axis
     * first, then the alerts axis.
     */
    private static final Integer PRIMARY_AXIS_INDEX = 0;
    private static final Integer SECONDARY_AXIS_INDEX = 1;
    private static final String TRANS_AXIS_TITLE = "trans.";
    private static final String ALERTS_AXIS_TITLE = "alerts";
    /**
     * The two y axes are kept in fields because each redraw changes their bounds and titles in
     * place instead of rebuilding them.
     */
    private CustomChart chart;
    private YAxis alertsAxis;
    private SparkLineRange range;
    private VmIdentifier vmIdentifier;
    private TimelineType type;
    /**
     * Replaced on every redraw; showAlerts reads it, so alert lookups always refer to the most
     * recently drawn data.
     */
    private AlertIndex alertIndex;
    private YAxis transAxis;
    private DashboardTimeline timeline;
    /**
     * Created on the first click on a non-alert point and reused afterwards.
     */
    private ContextMenu pointMenu;
    
    public TimelineComponent() {
        setSizeFull();
        // The chart is created here, so this must run before the chart is added to the layout.
        initChart();
        VerticalLayout layout = new CompactLayout();
        layout.setSizeFull();
        layout.addComponent(chart);
        layout.setExpandRatio(chart, 1f);
        setCompositionRoot(layout);
        // Registers with the application-wide instance so that theme switches reach themeChanged.
        TorrenexApplication.getInstance().addThemeListener(this);
    }
    
    @Override
    public void themeChanged() {
        // Nothing has been drawn before the first update, so there is nothing to redraw.
        if (timeline != null) {
            redraw(timeline, range, vmIdentifier, type);
        }
    }
    
    private void initChart() {
        chart = new CustomChart();
        chart.setSizeFull();
        Configuration configuration = chart.getConfiguration();
        configuration.getCredits().setEnabled(false);
        configuration.getTitle().setText("");
        configuration.getLegend().setEnabled(false);
        PositionedTooltip tooltip = new PositionedTooltip();
        tooltip.setShape(Shape.SQUARE);
        tooltip.setShared(true);
        // The positioner places the tooltip 20 px to the right of the point when a label of this
        // width would run past the plot's left edge, otherwise 20 px to its left, always 5 px
        // below the plot top.
        tooltip.setPositioner(
            "function() {\n" + 
            "    var labelWidth = arguments[0];\n" + 
            "    var labelHeight = arguments[1];\n" + 
            "    var point = arguments[2];\n" + 
            "    var tooltipX;\n" + 
            "    if (point.plotX - labelWidth < 0) {\n" + 
            "        tooltipX = point.plotX + this.chart.plotLeft + 20;\n" + 
            "    } else {\n" + 
            "        tooltipX = point.plotX + this.chart.plotLeft - labelWidth - 20;\n" + 
            "    }\n" + 
            "    var tooltipY = this.chart.plotTop + 5;\n" + 
            "    return {x: tooltipX, y: tooltipY};\n" + 
            "}");
        configuration.setTooltip(tooltip);
        configuration.getChart().setReflow(false);
        // With ticks not aligned, the alerts axis can keep its own tick interval, set in redraw,
        // independently of the transactions axis.
        configuration.getChart().setAlignTicks(false);
        transAxis = createYAxis(TRANS_AXIS_TITLE);
        configuration.addyAxis(transAxis);
        alertsAxis = createYAxis(ALERTS_AXIS_TITLE);
        alertsAxis.setOpposite(true);
        configuration.addyAxis(alertsAxis);
        // Alert columns are recognised by their series id, which createAlertSeries sets to the
        // category name.
        chart.addSerializablePointClickListener(event -> {
            // clicks on alert columns open the alert details, other points get a context menu
            if (LogCategory.findByName(event.getSeries().getId()) != null) {
                showAlerts(new Date(toServerTime((long) event.getX())));
            } else {
                // One menu is kept on the chart and refilled for each click.
                if (pointMenu == null) {
                    pointMenu = new ContextMenu(chart, false);
                } else {
                    pointMenu.removeItems();
                }
                buildContextMenu(pointMenu, () -> new Date(toServerTime((long) event.getX())));
                pointMenu.open(event.getAbsoluteX(), event.getAbsoluteY());
            }
        });
        setupContextMenu();
    }

    private void setupContextMenu() {
        CustomContextMenu contextMenu = new CustomContextMenu(chart, true);
        // The provider runs when an item is chosen: it snaps the chart's last context-click date
        // to a data point, and with no timeline or no date it warns and returns null, so the
        // chosen action does nothing.
        buildContextMenu(contextMenu, () -> {
            Date date = snapToPoint(chart.getLastContextClickDate());
            if (timeline == null || date == null) {
                Notification.show("Please perform this action near a data point", Notification.Type.WARNING_MESSAGE);
                return null;
            }
            return date;
        });
        contextMenu.addOpenListener(event -> {
            chart.translateXToValue(event.getContextClickEvent().getRelativeX());
        });
    }

    /**
     * Both the point-click menu and the right-click menu are filled here, so they offer the same
     * entries and differ only in how the date provider finds the date.
     */
    private void buildContextMenu(ContextMenu menu, DateProvider dateProvider) {
        List<TelemetryAction> actions = new ArrayList<>();
        TelemetryActions.addActions(actions, this);
        menu.addItem("Show alert details", selectedItem -> {
            Date date = dateProvider.getDate();
            // showAlerts returning false means no alerts are keyed at exactly this date, which
            // triggers the warning.
            if (date != null && !showAlerts(date)) {
                Notification.show("No alerts found at this point. Alerts are marked with vertical plot bands.", Notification.Type.WARNING_MESSAGE); 
            }
        });
        menu.addSeparator();
        // null entries in the action list stand for separators
        for (TelemetryAction action : actions) {
            if (action == null) {
                menu.addSeparator();
                continue;
            }
            menu.addItem(action.toString(), selectedItem -> {
                Date date = dateProvider.getDate();
                if (date != null) {
                    // The action gets the chosen date and a time interval derived from the
                    // timeline's point interval, and runs through the navigator for this
                    // component.
                    TelemetryNavigator.forComponent(this).navigate(() -> action.handle(date, TimeSlot.Interval2.fromMillis(timeline.getPointInterval())));
                }
            });
        }
    }

    // rounds the date to the nearest data point of the current timeline
    private Date snapToPoint(Date date) {
        if (timeline == null || date == null) {
            return date;
        }
        int pointInterval = timeline.getPointInterval();
        // Adding half an interval before the integer division rounds half up. With start 0 and
        // interval 60000, 89999 gives 60000 and 90000 gives 120000. Dates up to 1.5 intervals
        // before the start still give the start, because Java division truncates toward zero.
        long snapped = timeline.getStartTime() + (((date.getTime() + pointInterval / 2 - timeline.getStartTime()) / pointInterval) * pointInterval);
        return new Date(snapped);
    }

    private YAxis createYAxis(String title) {
        YAxis axis = new YAxis();
        // The axis minimum is 0, so hiding the first label drops the 0 tick label.
        axis.setShowFirstLabel(false);
        axis.setMin(0.0);
        axis.setTitle("");
        axis.setTickPixelInterval(40);
        setAxisTitle(axis, title, null);
        return axis;
    }

    /**
     * The unit label is appended directly to the title with no separator; a null unit leaves the
     * title unchanged.
     */
    private void setAxisTitle(YAxis axis, String title, FrequencyUnit frequencyUnit) {
        if (frequencyUnit != null) {
            title = title + frequencyUnit.getLabel();
        }
        axis.setTitle(title);
    }

    public void update(DashboardTimeline timeline, SparkLineRange range, VmIdentifier vmIdentifier, TimelineType type) {
        // The cheap field comparisons run before the array comparison. With no earlier timeline
        // this check fails and a redraw always follows.
        if (range == this.range && Objects.equals(vmIdentifier, this.vmIdentifier) && type == this.type && 
            this.timeline != null && timeline.getLastDataTime() == this.timeline.getLastDataTime() && 
            Arrays.equals(timeline.getData(), this.timeline.getData())) {
            return;
        }
        redraw(timeline, range, vmIdentifier, type);
    }
    
    private void redraw(DashboardTimeline timeline, SparkLineRange range, VmIdentifier vmIdentifier, TimelineType type) {
        Configuration configuration = chart.getConfiguration();
        List<Series> series = new ArrayList<>();
        // One index is shared by all three alert series, so its per-date counts add the categories
        // together, matching the stacked column heights.
        AlertIndex alertIndex = new AlertIndex();
        series.add(createAlertSeries(timeline, LogCategory.ERROR, alertIndex, range));
        series.add(createAlertSeries(timeline, LogCategory.WARNING, alertIndex, range));
        series.add(createAlertSeries(timeline, LogCategory.INFO, alertIndex, range));
        // Example: 2 errors and 1 warning at the same rounded date give max 3, so the alerts axis
        // spans 0 to 3 with a single tick step. With no alerts the axis still spans 0 to 1.
        int max = Math.max(1, alertIndex.maxAlertsPerPoint());
        alertsAxis.setMax(max);
        alertsAxis.setTickInterval(max);
        series.add(createTransactionSeries(timeline, type));
        configuration.setSeries(series);
        XAxis axis = new XAxis();
        axis.setType(AxisType.DATETIME);
        axis.setMin(new Date(timeline.getStartTime()));
        Labels labels = axis.getLabels();
        labels.setUseHTML(true);
        labels.setStyle(new Style());
        // The x axis is replaced on each redraw so that its minimum follows the new timeline
        // start.
        configuration.removexAxes();
        configuration.addxAxis(axis);
        configuration.getTooltip().setXDateFormat(ChartThemes.getDateFormat(TimeSlot.Interval2.fromMillis(timeline.getPointInterval())));
        chart.drawChart();
        // State is stored only after drawing, and themeChanged later redraws from these same
        // values.
        this.range = range;
        this.vmIdentifier = vmIdentifier;
        this.type = type;
        this.timeline = timeline;
        this.alertIndex = alertIndex;
    }

    private Series createTransactionSeries(DashboardTimeline timeline, TimelineType type) {
        ListSeries series = new ListSeries(type.toString());
        boolean hasPositive = false;
        long startTime = timeline.getStartTime();
        // The loop keeps a running point time so that points after the last data time are not
        // plotted.
        for (Number entry : timeline.getScaledData()) {
            if (startTime > timeline.getLastDataTime()) {
                break;
            }
            // The test uses the integer part, so negative values and fractions below 1 are plotted
            // as 0.
            if (entry.intValue() > 0) {
                series.addData(entry);
                hasPositive = true;
            } else {
                series.addData(0);
            }
            startTime += timeline.getPointInterval();
        }
        transAxis.setMin(0.0);
        // When no point is positive the axis is pinned to 0 to 1; otherwise a null max lets the
        // chart scale the axis to the data.
        transAxis.setMax(hasPositive ? null : 1.0);
        setAxisTitle(transAxis, TRANS_AXIS_TITLE, timeline.getFrequencyUnit());
        PlotOptionsLine line = new PlotOptionsLine();
        // Point start and interval place entry i at start + i × interval, the same times the loop
        // above stepped through.
        CustomChart.setPointStart(line, timeline.getStartTime());
        line.setShadow(false);
        line.setPointInterval(timeline.getPointInterval());
        line.setAnimation(false);
        Marker marker = new Marker();
        marker.setEnabled(false);
        line.setMarker(marker);
        series.setPlotOptions(line);
        series.setyAxis(PRIMARY_AXIS_INDEX);
        return series;
    }

    private Series createAlertSeries(DashboardTimeline timeline, LogCategory category, AlertIndex alertIndex, SparkLineRange range) {
        // A sorted map keeps the columns in time order and merges alerts of this category that
        // round to the same date into one counted item.
        Map<Date, DataSeriesItem> byTime = new TreeMap<>();
        for (Alert alert : timeline.getAlerts()) {
            if (alert.getCategory() == category) {
                Date roundedDate = roundToBucket(alert.getTime(), range);
                DataSeriesItem dataSeriesItem = byTime.get(roundedDate);
                if (dataSeriesItem == null) {
                    byTime.put(roundedDate, CustomChart.createDataSeriesItem(roundedDate, 1));
                } else {
                    dataSeriesItem.setY(dataSeriesItem.getY().intValue() + 1);
                }
                // Every alert is stored, so the index holds all alerts for each rounded date.
                alertIndex.getAlerts().put(roundedDate, alert);
            }
        }
        DataSeries series = new DataSeries();
        for (DataSeriesItem item : byTime.values()) {
            series.add(item);
        }
        PlotOptionsColumn column = new PlotOptionsColumn();
        column.setAnimation(false);
        column.setShadow(false);
        column.setStacking(Stacking.NORMAL);
        column.setColor(getCategoryColor(category));
        // Bucket widths are in seconds, so LAST_HOUR gives columns 80000 ms wide and LAST_DAY
        // 400000 ms wide.
        column.setPointRange(1000 * getBucketWidth(range));
        column.setCursor(Cursor.POINTER);
        series.setPlotOptions(column);
        series.setName("Alerts [" + category + "]");
        series.setyAxis(SECONDARY_AXIS_INDEX);
        series.setId(category.name());
        return series;
    }

    private int getBucketWidth(SparkLineRange range) {
        // Only these two ranges are supported. Any other range throws, so every redraw with such a
        // range fails because each alert series asks for its width.
        switch (range) {
        case LAST_DAY:
            return 400;
        case LAST_HOUR:
            return 80;
        default:
            throw new RuntimeException(range.name());
        }
    }

    // moves the alert time to the center of its column on the chart
    private Date roundToBucket(long time, SparkLineRange range) {
        // The calendar uses the default time zone, so the minute values tested and set below are
        // local minutes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        if (range == SparkLineRange.LAST_HOUR) {
            // Every alert in a minute maps to that minute's :30, e.g. 10:04:17.250 becomes
            // 10:04:30.000.
            calendar.set(Calendar.SECOND, 30);
        } else if (range == SparkLineRange.LAST_DAY) {
            // For the last day, an even minute moves to the next odd minute, so each pair of
            // minutes shares one key. Seconds are cleared: 10:04:17 becomes 10:05:00.
            if (calendar.get(Calendar.MINUTE) % 2 == 0) {
                calendar.add(Calendar.MINUTE, 1);
            }
            calendar.set(Calendar.SECOND, 0);
        }
        // Clearing milliseconds makes alerts in the same bucket produce equal Date keys for the
        // map and the index.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
    
    /**
     * Colors are fetched from the theme on each call, so the redraw done by themeChanged uses the
     * current theme's colors.
     */
    private Color getCategoryColor(LogCategory category) {
        switch (category) {
        case INFO:
            return ThemeColors.getGreen();
        case WARNING:
            return ThemeColors.getOrange();
        case ERROR:
            return ThemeColors.getRed();
        default:
            throw new RuntimeException(category.name());
        }
    }

    public boolean showAlerts(Date date) {
        // The date must equal a key built by roundToBucket exactly. The Guava multimap returns an
        // empty collection for any other date, so the method then returns false without opening a
        // dialog.
        Collection<Alert> alerts = alertIndex.getAlerts().get(date);
        if (alerts.size() > 0) {
            AlertsDialog dialog = new AlertsDialog(date, alerts);
            dialog.open();
            return true;
        }
        return false;
    }

    private static class AlertIndex {
        private Multimap<Date, Alert> alerts = ArrayListMultimap.create();

        public Multimap<Date, Alert> getAlerts() {
            return alerts;
        }

        /**
         * Returns the largest number of alerts, across all categories, stored under one date, and
         * 0 when the index is empty.
         */
        public int maxAlertsPerPoint() {
            int max = 0;
            for (Collection<Alert> entry : alerts.asMap().values()) {
                max = Math.max(max, entry.size());
            }
            return max;
        }
    }

    /**
     * Chart x values are converted with CustomChart's client-to-server time conversion before they
     * are used as dates.
     */
    public long toServerTime(long time) {
        return CustomChart.clientToServerTime(time);
    }
}
