package org.vaadin.addons.chart.js.data;

import java.io.Serializable;

/**
 * One element of ChartData's pie data array.
 */
public class PieDataContainer implements Serializable {
}
