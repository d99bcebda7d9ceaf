package com.welneria.vaadin.sizereporter.client;

import com.google.gwt.dom.client.Element;
import com.vaadin.client.ComponentConnector;
import com.vaadin.client.LayoutManager;
import com.vaadin.client.ServerConnector;
import com.vaadin.client.extensions.AbstractExtensionConnector;
import com.vaadin.shared.ui.Connect;
import com.welneria.vaadin.sizereporter.SizeReporter;

/**
 * Client side of {@link SizeReporter}: sends the outer size of the extended widget whenever it
 * changes.
 */
@Connect(SizeReporter.class)
public class SizeReporterConnector extends AbstractExtensionConnector {

    @Override
    protected void extend(ServerConnector target) {
        Element element = ((ComponentConnector) target).getWidget().getElement();
        LayoutManager.get(getConnection()).addElementResizeListener(element, event -> {
            LayoutManager layoutManager = event.getLayoutManager();
            getRpcProxy(SizeReporterRpc.class).sizeChanged(layoutManager.getOuterWidth(element), layoutManager.getOuterHeight(element));
        });
    }
}
