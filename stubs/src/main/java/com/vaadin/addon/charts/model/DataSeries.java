// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import java.util.ArrayList;
import java.util.List;

/** A series of items that each carry their own x, y, name and color. */
public class DataSeries extends Series {

    private final List<DataSeriesItem> data = new ArrayList<>();

    public void add(DataSeriesItem item) {
        data.add(item);
    }

    public List<DataSeriesItem> getData() {
        return data;
    }
}
