/*
 * The six chart kinds, with ChartData starting at LINE.
 */
package org.vaadin.addons.chart.js;

import java.io.Serializable;

public enum ChartType implements Serializable {
    LINE, BAR, RADAR, POLAR, PIE, DOUGHNUT
}
