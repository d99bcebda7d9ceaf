/*
 * Modal window titled "Please wait" that cannot be closed or resized. It shows an indeterminate
 * progress bar, a 10px spacer and the given message in one centered row.
 */
package com.torrenex.web.application.progress;

import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.ModalWindow;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;

public class ProgressDialog extends ModalWindow {
	
	private String message;

	public ProgressDialog(String message) {
		// The message has to be stored before initWindow runs, since the label is built from it
		// there.
		this.message = message;
		initWindow();
	}
	
	@Override
	public void initWindow() {
		super.initWindow();
		setResizable(false);
		setClosable(false);
		HorizontalLayout progressLayout = new HorizontalLayout();
		progressLayout.setSpacing(false);
		progressLayout.setMargin(true);
		ProgressBar progress = new ProgressBar();
		progress.setIndeterminate(true);
		UiUtils.addCentered(progress, progressLayout);
		UiUtils.addCentered(new Spacer().withWidth("10px"), progressLayout);
		UiUtils.addCenteredLabel(new Label(message), progressLayout);
		setContent(progressLayout);
	}

	@Override
	protected String getTitle() {
		return "Please wait";
	}

}
