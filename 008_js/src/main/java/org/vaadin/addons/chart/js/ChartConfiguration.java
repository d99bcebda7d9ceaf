package org.vaadin.addons.chart.js;

import java.io.Serializable;

/**
 * Chart options carried in ChartData with the component's shared state.
 */
public class ChartConfiguration implements Serializable {
}
