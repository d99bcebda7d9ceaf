// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts.model;

import java.util.ArrayList;
import java.util.List;

/** A series of plain y values; x follows from the plot options' point start and interval. */
public class ListSeries extends Series {

    private final List<Number> data = new ArrayList<>();

    public ListSeries(String name) {
        setName(name);
    }

    public void addData(Number value) {
        data.add(value);
    }

    public Number[] getData() {
        return data.toArray(new Number[0]);
    }
}
