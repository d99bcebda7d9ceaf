package com.torrenex.vaadin.client;

import com.torrenex.vaadin.DiffBarRenderer;
import com.vaadin.client.connectors.grid.AbstractGridRendererConnector;
import com.vaadin.shared.ui.Connect;

@Connect(DiffBarRenderer.class)
public class DiffBarRendererConnector extends AbstractGridRendererConnector<String> {

    @Override
    public DiffBarRendererGWT getRenderer() {
        return (DiffBarRendererGWT) super.getRenderer();
    }
}
