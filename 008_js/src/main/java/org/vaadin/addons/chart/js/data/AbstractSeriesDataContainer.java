package org.vaadin.addons.chart.js.data;

import java.io.Serializable;

/**
 * Base of the series containers (line, bar, radar) that ChartData carries in the shared state.
 */
public abstract class AbstractSeriesDataContainer implements Serializable {
}
