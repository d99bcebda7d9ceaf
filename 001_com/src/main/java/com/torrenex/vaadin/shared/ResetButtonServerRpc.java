package com.torrenex.vaadin.shared;

import com.vaadin.shared.communication.ServerRpc;

/** The browser tells ResetButtonForTextField that its reset button was clicked. */
public interface ResetButtonServerRpc extends ServerRpc {

    void resetButtonClicked();
}
