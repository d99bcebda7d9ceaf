package com.torrenex.vaadin.shared;

/**
 * A horizontal bar of which the signed share {@code changeFraction} (-1 to 1) of the bar is marked
 * as changed: positive as an increase, negative as a decrease.
 */
public class DiffBarState extends HorizontalBarState {

    public float changeFraction;
}
