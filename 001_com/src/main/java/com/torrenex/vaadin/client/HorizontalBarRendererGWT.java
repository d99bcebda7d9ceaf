/*
 * Grid cell renderer that creates a HorizontalBarGWT through GWT deferred binding and, on each
 * render, passes the cell's string data to applyHorizontalBarConfig.
 */
package com.torrenex.vaadin.client;

import com.google.gwt.core.client.GWT;
import com.vaadin.client.widget.grid.RendererCellReference;

public class HorizontalBarRendererGWT extends AbstractHorizontalBarRendererGWT<HorizontalBarGWT> {

    @Override
    public HorizontalBarGWT createWidget() {
        return GWT.create(HorizontalBarGWT.class);
    }

    @Override
    public void render(RendererCellReference cell, String renderData, HorizontalBarGWT horizontalBar) {
        applyHorizontalBarConfig(renderData, horizontalBar);
    }

}
