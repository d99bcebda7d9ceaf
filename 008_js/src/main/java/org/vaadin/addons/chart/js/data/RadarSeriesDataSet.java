/*
 * Adds nothing to LineSeriesDataSet, so it gives radar containers their own element type.
 */
package org.vaadin.addons.chart.js.data;

public class RadarSeriesDataSet extends LineSeriesDataSet {
}
