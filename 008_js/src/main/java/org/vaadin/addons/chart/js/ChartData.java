/*
 * Serializable bundle of a chart's settings, its type, and a data container for each kind of
 * series. Every field is public and mutable, and nothing here checks that they agree.
 */
package org.vaadin.addons.chart.js;

import java.io.Serializable;

import org.vaadin.addons.chart.js.data.BarSeriesDataContainer;
import org.vaadin.addons.chart.js.data.DoughnutDataContainer;
import org.vaadin.addons.chart.js.data.LineSeriesDataContainer;
import org.vaadin.addons.chart.js.data.PieDataContainer;
import org.vaadin.addons.chart.js.data.RadarSeriesDataContainer;

public class ChartData implements Serializable {

    public int componentID;
    public ChartConfiguration chartConfiguration;

    /**
     * Defaults to LINE when the caller never assigns a type.
     */
    public ChartType chartType = ChartType.LINE;
    public LineSeriesDataContainer lineSeriesDataContainer;
    public BarSeriesDataContainer barSeriesDataContainer;
    public RadarSeriesDataContainer radarSeriesDataContainer;
    /**
     * Pie and doughnut data are arrays of containers, unlike the single containers above.
     */
    public PieDataContainer[] pieSeriesDataContainer;
    public DoughnutDataContainer[] doughnutDataContainer;

}
