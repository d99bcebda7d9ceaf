package com.torrenex.vaadin;

import com.torrenex.vaadin.shared.SparklineState;

/**
 * A small line graph of a series with its current, minimum and maximum values for each cell.
 */
public class SparklineRenderer extends StateRenderer<SparklineState> {

    public SparklineRenderer() {
        super(SparklineState.class);
    }
}
