/*
 * Wraps a ThresholdSelector as the Thresholds step of a group config editor. createContent builds
 * the selector for the current bean. The other methods then read, reload or save through that
 * selector, so they rely on createContent having run first.
 */
package com.torrenex.web.config.recording.thresholds;

import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.web.common.selector.AbstractSelectorItem;
import com.vaadin.ui.Component;

import java.util.Collection;

public class ThresholdsTab extends AbstractSelectorItem<GroupConfig> {

	public static final String CAPTION = "Thresholds";
	public static final String SETTINGS_ID = "thresholdSettings";
	private ThresholdSelector selector;

	public ThresholdsTab() {
		super();
	}
	
	@Override
	protected Component createContent() {
		// A new selector is built from whatever bean is current at this moment, replacing any
		// earlier one.
		selector = new ThresholdSelector(getCurrentBean());
		return selector;
	}

	public Collection<Threshold> getThresholds() {
		return selector.getAllBeans();
	}
	
	@Override
	public String getCaption() {
		return CAPTION;
	}

	@Override
	public void clear() {
		super.clear();
		// Reloads the grid from the group config's threshold list.
		selector.reload();
	}

	@Override
	public void complete() {
		super.complete();
		// Commits the selector, which writes the threshold list into the group config if it was modified.
		selector.save();
	}
	

	@Override
	public String getStepName() {
		// The step name is the settings id, not the caption.
		return SETTINGS_ID;
	}
}
