package org.vaadin.addons.chart.js.data;

import java.io.Serializable;

/**
 * One element of ChartData's doughnut data array.
 */
public class DoughnutDataContainer implements Serializable {
}
