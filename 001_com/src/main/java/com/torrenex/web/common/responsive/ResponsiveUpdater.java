/*
 * Calls a width consumer when the browser width crosses a breakpoint. Each new width is compared
 * with the last applied one; a crossing stores it and requests an update, delivered at once or on
 * the next attach.
 */
package com.torrenex.web.common.responsive;

import com.vaadin.server.Page;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ResponsiveUpdater extends ResponsiveParentHandler {

	private int lastWidth = -1;
	private final List<Integer> breakpoints;

	private WidthConsumer updater;

	public ResponsiveUpdater(@NotNull Component component, @NotNull List<Integer> breakpoints,
			@NotNull WidthConsumer updater) {
		super(component);
		// Sorts the caller's list in place.
		Collections.sort(breakpoints);
		this.breakpoints = breakpoints;
		this.updater = updater;

		checkBreakpoints(Page.getCurrent().getBrowserWindowWidth());

		if (breakpoints.size() > 0) {
			addResizeListener(event -> checkBreakpoints(event.getWidth()));
		}
	}

	private void checkBreakpoints(int width) {
		if (lastWidth < 0) {
			applyWidth(width);
		} else if (lastWidth != width) {
			for (int value : breakpoints) {
				// E.g. breakpoints [600, 1000] and last width 800: 1100 crosses 1000 and is
				// applied, 900 crosses nothing so 800 stays.
				if ((lastWidth < value && width >= value) || (lastWidth >= value && width < value)) {
					applyWidth(width);
					// break out as soon as we found a transition
					break;
				}
			}
		}
	}

	private void applyWidth(int width) {
		this.lastWidth = width;
		requestUpdate();
	}

	@Override
	public void refresh() {
		updater.update(lastWidth);
	}

	@FunctionalInterface
	public interface WidthConsumer {

		public void update(int newWidth);

	}

}
