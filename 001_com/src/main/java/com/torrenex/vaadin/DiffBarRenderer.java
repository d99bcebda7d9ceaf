package com.torrenex.vaadin;

import com.torrenex.vaadin.shared.DiffBarState;

/**
 * A horizontal bar with its changed share marked, and a label, for each cell.
 */
public class DiffBarRenderer extends StateRenderer<DiffBarState> {

    public DiffBarRenderer() {
        super(DiffBarState.class);
    }
}
