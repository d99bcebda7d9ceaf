/*
 * Holds the radar datasets. The setter stores the given list reference, and the getter returns
 * null until it is set.
 */
package org.vaadin.addons.chart.js.data;

import java.util.List;

public class RadarSeriesDataContainer extends AbstractSeriesDataContainer {

    private List<RadarSeriesDataSet> datasets;

    public List<RadarSeriesDataSet> getDatasets() {
        return datasets;
    }

    public void setDatasets(List<RadarSeriesDataSet> datasets) {
        this.datasets = datasets;
    }
}
