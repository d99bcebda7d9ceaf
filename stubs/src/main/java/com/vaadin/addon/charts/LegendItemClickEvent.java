// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.Series;
import com.vaadin.ui.Component;

/** A click on a legend entry: a whole series, or one item of it (pie charts). */
public class LegendItemClickEvent extends Component.Event {

    private final Series series;
    private final int seriesItemIndex;

    public LegendItemClickEvent(Chart source, Series series, int seriesItemIndex) {
        super(source);
        this.series = series;
        this.seriesItemIndex = seriesItemIndex;
    }

    public Series getSeries() {
        return series;
    }

    public int getSeriesItemIndex() {
        return seriesItemIndex;
    }
}
