package com.torrenex.vaadin.client;

import com.torrenex.vaadin.HorizontalBarRenderer;
import com.vaadin.client.connectors.grid.AbstractGridRendererConnector;
import com.vaadin.shared.ui.Connect;

@Connect(HorizontalBarRenderer.class)
public class HorizontalBarRendererConnector extends AbstractGridRendererConnector<String> {

    @Override
    public HorizontalBarRendererGWT getRenderer() {
        return (HorizontalBarRendererGWT) super.getRenderer();
    }
}
