package org.vaadin.addons.textfieldmultiline.client;

import com.vaadin.shared.communication.ServerRpc;

/**
 * Reset button click RPC interface.
 *
 */
public interface ResetButtonClickRpc extends ServerRpc {

	/**
	 * A client call on this ServerRpc runs the server's implementation, sending no arguments.
	 */
	public void resetButtonClick();

}
