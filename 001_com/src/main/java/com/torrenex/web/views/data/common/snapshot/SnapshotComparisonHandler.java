/*
 * Comparison part of the snapshot navigation bar. It holds a search button that opens the compare
 * handler's selector and a selector that shows the compared snapshot. It reaches the shared
 * SnapshotContext through the owning SnapshotNavigationBar. toggle keeps the selector in step with
 * the compare handler, and collapsing the comparison clears the compared snapshot.
 */
package com.torrenex.web.views.data.common.snapshot;

import com.torrenex.web.views.data.common.timeline.ComparisonHandler;
import com.torrenex.web.views.data.common.timeline.NavigationBar.NavigationBarSection;
import com.torrenex.web.views.widgets.IconSet;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

@SuppressWarnings("serial")
public class SnapshotComparisonHandler extends ComparisonHandler {

	/**
	 * Section index shared with SnapshotNavigationBar.addSectionIndexes; when a section is not
	 * before it, update gives the compare button a text caption.
	 */
	public static final int MEDIUM_WIDTH = 480;
	private Button compareButton;
	private SnapshotSelector selector;

	/**
	 * createControls is called from this constructor, so the fields it sets are not available
	 * earlier.
	 */
	public SnapshotComparisonHandler(SnapshotNavigationBar parentLayout) {
		super(parentLayout);
		createControls();
	}

	@Override
	protected void createControls() {
		compareButton = new Button();
		compareButton.setIcon(IconSet.search);
		compareButton.addClickListener(this::onCompareClicked);
		selector = new SnapshotSelector();
		super.createControls();
	}

	public void toggle() {
		SnapshotHandler selectedHandler = getSnapshotContext().getCompareHandler();
		selector.setSnapshot(selectedHandler.getSnapshot());
	}

	/**
	 * Collapsing drops the compared snapshot, so the view stops comparing once the comparison area
	 * is closed.
	 */
	@Override
	protected void onExpandedChanged(boolean expanded) {
		super.onExpandedChanged(expanded);
		if (!expanded) {
			getSnapshotContext().getCompareHandler().setSnapshot(null);
		}
	}

	@Override
	public void update(NavigationBarSection section) {
		super.update(section);
		boolean small = !section.isBeforeIndex(MEDIUM_WIDTH);
		compareButton.setCaption(small ? "Select Snapshot" : null);
		section.addComponentTo(getLabel());
		section.addComponent(compareButton);
		selector.addTo(section);
	}
	
	/**
	 * Uses super.getParentLayout, not the override below, because that override calls this method
	 * and would otherwise recurse.
	 */
	protected SnapshotNavigationBar getNavBar() {
		return (SnapshotNavigationBar) super.getParentLayout();
	}
	
	@Override
	public void setButtonEnabled(boolean enabled) {
		super.setButtonEnabled(enabled);
		compareButton.setEnabled(enabled);
	}

	private SnapshotContext getSnapshotContext() {
		return getNavBar().getContext();
	}

	@Override
	protected VerticalLayout getParentLayout() {
		return getNavBar();
	}

	private void onCompareClicked(Button.ClickEvent event) {
		getSnapshotContext().getCompareHandler().openSelector();
	}
}
