package org.vaadin.addons.selection_range_extension.client;

import com.vaadin.shared.communication.ServerRpc;

/**
 * Interface through which the client communicates with the server.
 */
public interface SelectionRangeExtensionServerRpc extends ServerRpc {
	
	/**
	 * Informs the server that the user has selected a text region.
	 * 
	 * @param start Selection start index.
	 * @param end Selection end index
	 */
	public void selectionChanged(int start, int end);
	
	/**
	 * Informs the server that the user has updated a text region selection.
	 * 
	 * @param start Selection start index.
	 * @param end Selection end index
	 */
	public void selectionUpdated(int start, int end);
}
