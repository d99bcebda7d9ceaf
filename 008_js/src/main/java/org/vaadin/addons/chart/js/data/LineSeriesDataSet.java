package org.vaadin.addons.chart.js.data;

import java.io.Serializable;

/**
 * One data set of a LineSeriesDataContainer; RadarSeriesDataSet extends it.
 */
public class LineSeriesDataSet implements Serializable {
}
