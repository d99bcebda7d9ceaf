package com.torrenex.web.application.main;

/** Content panel that takes the full size */
public class FullSizePanel extends ContentPanel {
	
	public FullSizePanel() {
		setSizeFull();
	}
	
	@Override
	public boolean hidesHeader() {
		// Like ModalPanel, this panel takes the full area and hides the shared header.
		return true;
	}
}
