// Stand-in for Vaadin Charts for Vaadin 8 (not served by any registry): a renderer, so this only
// keeps what the code sets so it can be read back and draws nothing.
package com.vaadin.addon.charts;

import com.vaadin.ui.Component;

/** A range of the x axis selected by dragging over the chart. */
public class ChartSelectionEvent extends Component.Event {

    private final Double selectionStart;
    private final Double selectionEnd;

    public ChartSelectionEvent(Chart source, Double selectionStart, Double selectionEnd) {
        super(source);
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

    public Double getSelectionStart() {
        return selectionStart;
    }

    public Double getSelectionEnd() {
        return selectionEnd;
    }
}
