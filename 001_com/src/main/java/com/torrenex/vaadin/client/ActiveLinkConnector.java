package com.torrenex.vaadin.client;

import com.torrenex.vaadin.ActiveLink;
import com.torrenex.vaadin.shared.ActiveLinkServerRpc;
import com.vaadin.client.ui.link.LinkConnector;
import com.vaadin.shared.ui.Connect;

/** Tells the server when the link is followed; the link itself opens as usual. */
@Connect(ActiveLink.class)
public class ActiveLinkConnector extends LinkConnector {

    @Override
    protected void init() {
        super.init();
        getWidget().addClickHandler(event -> {
            if (getWidget().isEnabled()) {
                getRpcProxy(ActiveLinkServerRpc.class).linkActivated(event.isControlKeyDown(), event.isShiftKeyDown());
            }
        });
    }
}
