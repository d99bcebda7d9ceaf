/*
 * Navigation bar for stepping through snapshots. It has previous and next buttons, a select
 * button, a compare button taken from the export toolbar, a snapshot selector, and a comparison
 * handler for a second snapshot. The constructor only stores the SnapshotContext; configure builds
 * the controls, and init subscribes to both snapshot handlers so that each snapshot change re-runs
 * checkEnabled. Button clicks go straight to the selected handler, which does the navigation and
 * opens the selection dialog. Width breakpoints decide how each section lays out its controls.
 */
package com.torrenex.web.views.data.common.snapshot;

import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotAvailableState;
import com.torrenex.util.Direction;
import com.torrenex.web.views.data.common.timeline.NavigationBar;
import com.torrenex.web.views.widgets.IconSet;
import com.torrenex.web.views.export.ExportButton;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;

import java.util.List;

@SuppressWarnings("serial")
public abstract class SnapshotNavigationBar extends NavigationBar {

	public static final String SELECT_BUTTON_ID = "selectSnapshotButton";
	public static final String PREVIOUS_BUTTON_ID = "previousButton";
	public static final String NEXT_BUTTON_ID = "nextButton";
	/**
	 * Section index at or beyond which the select controls' section is removed instead of shrunk
	 * and rebuilt.
	 */
	private static final int WIDE_WIDTH = 850;
	private SnapshotSelector selector;
	private Button previousButton;
	private Button nextButton;
	private Button selectButton;
	private Button compareButton;
	private SnapshotComparisonHandler comparison;
	private SnapshotContext context;
	/**
	 * Set by setActive and combined into isNavigationAllowed; it stays true until setActive(false)
	 * is called.
	 */
	private boolean enabled = true;
	private ExportButton toolbar;

	protected SnapshotNavigationBar(SnapshotContext context) {
		this.context = context;
	}
	
	@Override
	protected void init() {
		super.init();
		// The listeners ignore their arguments and re-read state from the context, so only the
		// fact that something changed matters.
		context.getSelectedHandler().addListener((s, d) -> onSnapshotChanged());
		context.getCompareHandler().addListener((s, d) -> onComparisonChanged());
	}

	protected abstract ExportButton createToolbar();
	
	protected SnapshotSelector getSelector() {
		return selector;
	}

	@Override
	protected void addSectionIndexes(List<Integer> indexes) {
		super.addSectionIndexes(indexes);
		// Breakpoints for the section layout. MEDIUM_WIDTH is shared with
		// SnapshotComparisonHandler.update, which bases its button caption on it.
		indexes.add(370);
		indexes.add(SnapshotComparisonHandler.MEDIUM_WIDTH);
		indexes.add(WIDE_WIDTH);
	}

	@Override
	protected void configure() {
		super.configure();
		comparison = new SnapshotComparisonHandler(this);
		previousButton = new Button();
		previousButton.setId(PREVIOUS_BUTTON_ID);
		previousButton.setDescription("Go to the closest earlier snapshot", ContentMode.HTML);
		previousButton.setIcon(IconSet.arrowLeft);
		previousButton.addClickListener(this::onPreviousClicked);
		nextButton = new Button();
		nextButton.setId(NEXT_BUTTON_ID);
		nextButton.setIcon(IconSet.arrowRight);
		nextButton.setDescription("Go to the closest later snapshot", ContentMode.HTML);
		nextButton.addClickListener(this::onNextClicked);
		selectButton = createSelectButton();
		toolbar = createToolbar();
		// The compare button comes from the subclass's export toolbar, so createToolbar must
		// return a non-null ExportButton.
		compareButton = toolbar.createButton();
		selector = new SnapshotSelector();
	}
	
	@Override
	protected void addSection(NavigationBarSection centerSection) {
		// The order sets the layout: selector and navigation buttons first, then the comparison
		// toggle button, then the comparison handler's label, compare button and selector.
		addComponents(centerSection);
		centerSection.addComponentTo(comparison.getButton());
		comparison.update(centerSection);
	}
	
	protected void addComponents(NavigationBarSection section) {
		addSelectControls(section);
		addNavigationButtons(section);
	}

	private void addSelectControls(NavigationBarSection section) {
		selector.addTo(section);
		if (section.isBeforeIndex(WIDE_WIDTH)) {
			section.shrink();
			section.rebuild();
		} else {
			section.remove();
		}
	}

	protected void addNavigationButtons(NavigationBarSection controls) {
		controls.addComponent(previousButton);
		controls.addComponent(nextButton);
		controls.addComponent(selectButton);
		controls.addComponent(compareButton);
	}

	public Button createSelectButton() {
		Button button = new Button();
		button.setId(SELECT_BUTTON_ID);
		button.setIcon(IconSet.search);
		button.setDescription("Select a snapshot from the list of all available snapshots", ContentMode.HTML);
		button.addClickListener(this::onSelectClicked);
		return button;
	}

	protected SnapshotContext getContext() {
		return context;
	}

	public void setActive(boolean active) {
		enabled = active;
		context.setSnapshotsEnabled(!active);
		comparison.setButtonEnabled(active);
		checkEnabled();
	}

	private void onSnapshotChanged() {
		Snapshot selected = context.getSelectedHandler().getSnapshot();
		// The comparison is collapsed only when the selector returns true, the comparison layout
		// is showing, and the selection was cleared; the compare controls are enabled only while a
		// snapshot is selected.
		if (selector.setSnapshot(selected) && comparison.isLayoutVisible()) {
			if (selected == null) {
				comparison.setExpanded(false);
				checkEnabled();
			}
		}
		checkEnabled();
	}

	private void onComparisonChanged() {
		comparison.toggle();
		checkEnabled();
	}

	@Override
	public void checkEnabled() {
		boolean allowed = isNavigationAllowed();
		SnapshotHandler handler = context.getSelectedHandler();
		boolean selected = handler.getSnapshot() != null;
		SnapshotAvailableState state = handler.getAvailableState();
		previousButton.setEnabled(allowed && state.hasPrevious());
		nextButton.setEnabled(allowed && state.hasNext());
		selectButton.setEnabled(allowed);
		compareButton.setEnabled(allowed && selected);
		compareButton.setVisible(!comparison.isLayoutVisible());
		comparison.setButtonEnabled(allowed && selected);
	}

	protected boolean isNavigationAllowed() {
		// Example: when isSelectionAllowed returns false and a group is selected, this is false
		// even while enabled, so an override returning false blocks navigation for groups.
		return enabled && (isSelectionAllowed() || !context.isGroupSelected());
	}
	
	protected boolean isSelectionAllowed() {
		return true;
	}
	
	private void onSelectClicked(Button.ClickEvent event) {
		context.getSelectedHandler().openSelector();
	}

	private void onNextClicked(Button.ClickEvent event) {
		context.getSelectedHandler().navigate(Direction.NEXT);
	}
	
	private void onPreviousClicked(Button.ClickEvent event) {
		context.getSelectedHandler().navigate(Direction.PREVIOUS);
	}

}
