package com.welneria.vaadin.sizereporter.client;

import com.vaadin.shared.communication.ServerRpc;

/**
 * Size reports from the browser to {@link com.welneria.vaadin.sizereporter.SizeReporter}.
 */
public interface SizeReporterRpc extends ServerRpc {

    void sizeChanged(int width, int height);
}
