package com.torrenex.vaadin.shared;

import com.vaadin.shared.communication.ServerRpc;

/** The browser tells ActiveLink that its link was followed. */
public interface ActiveLinkServerRpc extends ServerRpc {

    void linkActivated(boolean ctrlKey, boolean shiftKey);
}
