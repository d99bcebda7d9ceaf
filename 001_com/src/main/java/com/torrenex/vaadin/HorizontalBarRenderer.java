package com.torrenex.vaadin;

import com.torrenex.vaadin.shared.HorizontalBarState;

/**
 * A horizontal bar with a label for each cell.
 */
public class HorizontalBarRenderer extends StateRenderer<HorizontalBarState> {

    public HorizontalBarRenderer() {
        super(HorizontalBarState.class);
    }
}
