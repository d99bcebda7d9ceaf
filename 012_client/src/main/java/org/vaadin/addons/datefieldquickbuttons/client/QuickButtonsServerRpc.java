/*
 * Declares a Vaadin client-to-server RPC that reports a click, with mouse details as one string.
 */
package org.vaadin.addons.datefieldquickbuttons.client;

import com.vaadin.shared.communication.ServerRpc;

public interface QuickButtonsServerRpc extends ServerRpc {
     void clicked(String mouseDetails);

}
