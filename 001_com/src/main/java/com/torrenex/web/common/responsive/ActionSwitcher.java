/*
 * Responsive switcher that passes each SMALL or LARGE size change to a supplied handler.
 */
package com.torrenex.web.common.responsive;

import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

public class ActionSwitcher extends ResponsiveLayoutSwitcher {

	private final ActionHandler action;

	public ActionSwitcher(@NotNull Component component, Orientation orientation, int threshold, @NotNull ActionHandler action) {
		super(component, orientation, threshold);
		this.action = action;
		// initialize is called only after action is set, since it may run performAction right away
		// when the component is attached.
		initialize();
	}

	public ActionSwitcher(@NotNull Component component, ThresholdCheck thresholdCheck, @NotNull ActionHandler action) {
		super(component, thresholdCheck);
		this.action = action;
		initialize();
	}

	@Override
	public void performAction(ViewSize size) {
		action.performAction(size);
	}

}
