/*
 * Placeholder panel for a selected VM pool. It shows a centred line reading "Please select a
 * single VM [search button] from the VM pool", where the button opens the owning view's pool VM
 * chooser.
 */
package com.torrenex.web.views.data.mbean;

import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;

import java.io.Serializable;

/**
 * This class is displayed in the MBean browser when a VM pool is selected which
 * offers to choose an existing and active VM.
 */
public class MBeanPoolDisplay extends CompactLayout {
	private MBeanBrowserView browser;

	public MBeanPoolDisplay(MBeanBrowserView browser) {
		this.browser = browser;
		setSizeFull();
		// The spacers above and below push the message row to the vertical middle of the full-size
		// layout.
		Spacer.addVerticalSpacer(this);
		HorizontalLayout layout = createMessagePanel();
		addComponent(layout);
		setComponentAlignment(layout, Alignment.MIDDLE_CENTER);
		Spacer.addVerticalSpacer(this);
	}

	private HorizontalLayout createMessagePanel() {
		HorizontalLayout layout = new HorizontalLayout();
		Button select = new Button(null, IconSet.SEARCH);
		// The listener is cast to a serializable type so the component stays serializable together
		// with its listener.
		select.addClickListener((Button.ClickListener & Serializable) e -> browser.openPoolVmChooser());
		UiUtils.addCentered(new Label("Please select a single VM"), layout);
		UiUtils.addCentered(select, layout);
		UiUtils.addCentered(new Label("from the VM pool"), layout);
		return layout;
	}
}
