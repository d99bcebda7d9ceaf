/*
 * Message panel with the info icon that asks the user to select a single named VM or a VM pool. It
 * builds its content on construction.
 */
package com.torrenex.web.views.data.common.snapshot;

import com.torrenex.web.views.widgets.MessagePanel;
import com.vaadin.server.ThemeResource;

@SuppressWarnings("serial")
public class NoVmSelectedView extends MessagePanel {

	public NoVmSelectedView() {
		init();
	}
	
	@Override
	protected String getMessage() {
		return "Please select a single named VM or a VM pool first";
	}

	@Override
	protected ThemeResource getMessageIcon() {
		return infoIcon;
	}
}
