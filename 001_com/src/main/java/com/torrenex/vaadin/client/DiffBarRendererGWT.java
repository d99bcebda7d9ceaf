package com.torrenex.vaadin.client;

import com.google.gwt.core.client.GWT;
import com.vaadin.client.widget.grid.RendererCellReference;

/** A horizontal bar that also marks its changed share (DiffBarState). */
public class DiffBarRendererGWT extends AbstractHorizontalBarRendererGWT<HorizontalBarGWT> {

    @Override
    public HorizontalBarGWT createWidget() {
        return GWT.create(HorizontalBarGWT.class);
    }

    @Override
    public void render(RendererCellReference cell, String renderData, HorizontalBarGWT horizontalBar) {
        horizontalBar.setChangeFraction(getDoubleValue("changeFraction", applyHorizontalBarConfig(renderData, horizontalBar)));
    }
}
