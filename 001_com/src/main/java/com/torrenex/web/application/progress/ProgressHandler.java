/*
 * Shows an indeterminate progress bar in a popup attached to a given component, placed by the
 * alignment and pixel offsets; clicks outside the popup do not close it. Both show and hide check
 * whether the popup is already open, so repeated calls do nothing extra. One progress bar is
 * created lazily and then reused.
 */
package com.torrenex.web.application.progress;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ProgressBar;

import org.vaadin.addons.popupextension.PopupExtension;

public class ProgressHandler {

	private PopupExtension popup;
	private ProgressBar progressBar;

	public ProgressHandler(Component cover, Alignment alignment, int xOffset, int yOffset) {
		popup = PopupExtension.extend(cover);
		popup.setCloseOnOutsideMouseClick(false);
		popup.setAnchor(alignment);
		popup.setDirection(alignment);
		popup.setOffset(xOffset, yOffset);
	}

	public void setActive(boolean loading) {
		if (loading) {
			show();
		} else {
			hide();
		}
	}

	public void show() {
		if (!popup.isOpen()) {
			popup.setContent(getProgressBar());
			popup.open();
		}
	}

	public void hide() {
		if (popup.isOpen()) {
			popup.close();
		}
	}

	private ProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new ProgressBar();
			progressBar.setIndeterminate(true);
		}
		return progressBar;
	}

}
