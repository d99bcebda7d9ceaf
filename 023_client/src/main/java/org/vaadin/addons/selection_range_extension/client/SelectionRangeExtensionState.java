package org.vaadin.addons.selection_range_extension.client;

import com.vaadin.shared.AbstractComponentState;

/**
 * Declaration of client/server shared state.
 */
public class SelectionRangeExtensionState extends AbstractComponentState {
	
	/**
	 * If true, also zero-length selections are sent to the server.
	 */
	public boolean listenEmptySelection = false;
	
	/**
	 * The text selection region start index.
	 */
	public int start;
	
	/**
	 * The text selection region end index.
	 */
	public int end;
}
