/*
 * Contract a telemetry chart view provides, so a chart can ask whether zooming and the time range
 * are shown, report clicks on points, dates and series items, and list actions offered on click.
 */
package com.torrenex.web.views.data.common.telemetry;

import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.web.views.data.common.timerange.IntervalProvider;
import com.vaadin.addon.charts.PointClickEvent;
import com.vaadin.addon.charts.model.DataSeriesItem;

import java.util.Date;
import java.util.List;

public interface TelemetryChartView extends IntervalProvider<TelemetryInterval> {

    boolean isZoomable();

    void onPointClick(Date time, PointClickEvent event);

    void onDateClick(Date time);

    void onItemClick(DataSeriesItem item);

    String getTitle();

    boolean isTimeRangeVisible();

    /**
     * Returns actions available when clicking on chart
     * @return actions list
     */
    List<TelemetryAction> getActions();

}
