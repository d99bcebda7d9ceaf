/*
 * Declares a Vaadin server-to-client RPC that sends one text message to the browser.
 */
package org.vaadin.addons.datefieldquickbuttons.client;

import com.vaadin.shared.communication.ClientRpc;

public interface MyComponentClientRpc extends ClientRpc {

    void alert(String message);
}
