/*
 * Holds the line datasets. The setter keeps the given list reference, so the getter returns null
 * until it is set.
 */
package org.vaadin.addons.chart.js.data;

import java.util.List;

public class LineSeriesDataContainer extends AbstractSeriesDataContainer {

    private List<LineSeriesDataSet> datasets;

    public List<LineSeriesDataSet> getDatasets() {
        return datasets;
    }

    public void setDatasets(List<LineSeriesDataSet> datasets) {
        this.datasets = datasets;
    }
}
