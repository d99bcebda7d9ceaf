/*
 * Server-to-client RPC interface that declares no methods, so the server sends no calls through
 * it.
 */
package org.vaadin.addons.datetimerangepicker.client;

import com.vaadin.shared.communication.ClientRpc;

public interface DateTimeRangeFieldClientRpc extends ClientRpc {

}
