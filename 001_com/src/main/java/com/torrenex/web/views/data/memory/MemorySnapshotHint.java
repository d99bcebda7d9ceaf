/*
 * Placeholder for the memory view when no snapshot is selected yet. It shows a centred row reading
 * "Please select a snapshot [select] or take a new snapshot [snapshot]". Both buttons are freshly
 * built by the navigation bar, so they act as its own.
 */
package com.torrenex.web.views.data.memory;

import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;

/**
 * This class is displayed in the memory view when no snapshot has been selected
 * yet.
 */
public class MemorySnapshotHint extends CompactLayout {
	private MemoryNavigationBar navigationBar;

	public MemorySnapshotHint(MemoryNavigationBar navigationBar) {
		this.navigationBar = navigationBar;
		setSizeFull();
		Spacer.addVerticalSpacer(this);
		HorizontalLayout layout = buildLayout();
		addComponent(layout);
		setComponentAlignment(layout, Alignment.MIDDLE_CENTER);
		Spacer.addVerticalSpacer(this);
	}

	private HorizontalLayout buildLayout() {
		HorizontalLayout layout = new HorizontalLayout();
		UiUtils.addCentered(new Label("Please select a snapshot"), layout);
		// Captions are cleared so each button shows without its text inside the sentence.
		UiUtils.addCentered(clearCaption(navigationBar.createSelectButton()), layout);
		UiUtils.addCentered(new Label("or take a new snapshot"), layout);
		UiUtils.addCentered(clearCaption(navigationBar.createSnapshotButton()), layout);
		return layout;
	}

	/**
	 * Returns the same button so it can be used inline.
	 */
	private Button clearCaption(Button b) {
		b.setCaption(null);
		return b;
	}
}
