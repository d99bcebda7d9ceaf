package org.vaadin.addons.chart.js.data;

public class BarSeriesDataContainer extends AbstractSeriesDataContainer {
}
