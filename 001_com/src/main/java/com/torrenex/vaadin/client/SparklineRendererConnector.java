package com.torrenex.vaadin.client;

import com.torrenex.vaadin.SparklineRenderer;
import com.vaadin.client.connectors.grid.AbstractGridRendererConnector;
import com.vaadin.shared.ui.Connect;

@Connect(SparklineRenderer.class)
public class SparklineRendererConnector extends AbstractGridRendererConnector<String> {

    @Override
    public SparklineRendererGWT getRenderer() {
        return (SparklineRendererGWT) super.getRenderer();
    }
}
