package com.torrenex.web.common.responsive;

import com.vaadin.server.Page;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

public abstract class ResponsiveLayoutSwitcher extends ResponsiveParentHandler implements ActionHandler {

	private ViewSize currentSize;
	private ThresholdCheck thresholdCheck;

	/**
	 * Constructor.
	 *
	 * The <code>threshold</code> is used in combination with the given
	 * <code>orientation</code> to decide if the browser window is considered to
	 * be in {@code SMALL} mode (i.e. the selected dimension (width for
	 * {@code HORIZONTAL}, height for {@code VERTICAL}) is below the given
	 * {@code threshold}), or {@code LARGE} mode for all other sizes.
	 */
	public ResponsiveLayoutSwitcher(@NotNull Component component, Orientation orientation, int threshold) {
		super(component);
		// Strictly below the threshold is SMALL, e.g. a threshold of 800 with a width of 800 gives
		// LARGE.
		this.thresholdCheck = (width, height) -> orientation.pickDimension(width, height) < threshold;
	}

	public ResponsiveLayoutSwitcher(@NotNull Component component, ThresholdCheck thresholdCheck) {
		super(component);
		this.thresholdCheck = thresholdCheck;
	}

	/**
	 * Call this method from the constructor of your subclass. The reason for
	 * this is that the method <code>performAction</code> may use fields
	 * declared in your subclass level.
	 */
	protected void initialize() {
		// The first call always sees a change from null, so the initial action is requested
		// immediately.
		updateSizeFromPage();
		addResizeListener(event -> updateSize(event.getWidth(), event.getHeight()));
	}

	@Override
	public void refresh() {
		// Repeats the action for the current size, including a deferred one after attach.
		performAction(currentSize);
	}

	private void updateSizeFromPage() {
		Page page = Page.getCurrent();
		updateSize(page.getBrowserWindowWidth(), page.getBrowserWindowHeight());
	}

	private void updateSize(int width, int height) {
		ViewSize newSize = thresholdCheck.isBelowThreshold(width, height) ? ViewSize.SMALL : ViewSize.LARGE;
		// Resizes within the same size class trigger nothing.
		if (newSize != currentSize) {
			currentSize = newSize;
			requestUpdate();
		}
	}

}
