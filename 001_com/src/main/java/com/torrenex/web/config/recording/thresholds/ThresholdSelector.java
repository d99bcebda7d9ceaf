/*
 * Shows and edits the threshold list of one group config in a selector grid. Items are read from
 * the config's threshold settings and written back to them. The grid has three sortable columns:
 * telemetry name, lower bound and upper bound. configureGrid creates the companion set selector,
 * and decorateToolbar then puts that selector's save and add actions on the toolbar, so the grid
 * has to be configured first. New rows start as a blank Threshold and are edited in a
 * ThresholdForm.
 */
package com.torrenex.web.config.recording.thresholds;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.grid.SelectorBase;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.torrenex.web.config.common.thresholds.ThresholdNames;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.SerializableComparator;
import com.vaadin.ui.Grid;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

public class ThresholdSelector extends SelectorBase<Threshold> {

	public final static String SELECTOR_ID = "thresholdSelector";
	
	/**
	 * The config is both the source of loadItems and the target of saveItems, so the grid always
	 * works on this one config's threshold settings.
	 */
	private GroupConfig groupConfig;
	private ThresholdSetSelector setSelector;
	
	public ThresholdSelector(GroupConfig groupConfig) {
		this.groupConfig = groupConfig;
		// groupConfig is assigned before initSelector() so that any item loading during
		// initialization already sees the config.
		initSelector();
	}
	
	@Override
	public String getSelectorId() {
		return SELECTOR_ID;
	}

	@Override
	protected Collection<? extends Threshold> loadItems() throws RemoteException {
		return groupConfig.getThresholdSettings().getThresholds();
	}

	/**
	 * Replaces the config's whole threshold list with the given items and marks the config
	 * modified, but only while isNotifying() returns true; otherwise the call changes nothing.
	 */
	@Override
	protected void saveItems(List<Threshold> items) throws RemoteException {
		if (isNotifying()) {
			groupConfig.getThresholdSettings().setThresholds(items);
			groupConfig.modified();
		}
	}

	@Override
	public Class<Threshold> getItemClass() {
		return Threshold.class;
	}

	@Override
	public String getItemName(boolean p) {
		return p ? "thresholds" : "threshold";
	}

	@Override
	protected boolean isEditSupported() {
		return true;
	}
	
	@Override
	protected void decorateToolbar(ToolbarPanel panel) {
		super.decorateToolbar(panel);
		// setSelector is only assigned in configureGrid. That must already have run,
		// or these calls throw a NullPointerException.
		panel.finish();
		panel.addToolbarButton(setSelector.getSaveAction());
		panel.addToolbarButton(setSelector.getAddAction());
	}
	
	@Override
	protected Grid.Column<Threshold, ?> getSortColumn() {
		// No default column
		return null;
	}
	
	@Override
	protected void configureGrid(SelectorGrid<Threshold> content) {
		super.configureGrid(content);
		
		// The telemetry column shows the resolved name but sorts by the raw telemetry identifier,
		// so its sort order may differ from the alphabetical order of the shown text.
		content.addColumn((ValueProvider<Threshold, String> & Serializable) this::telemetryText).setCaption("Telemetry").setExpandRatio(1)
		.setComparator((SerializableComparator<Threshold> & Serializable) (a, b) -> a.getTelemetryIdentifier().compareTo(b.getTelemetryIdentifier()));
		// The bound columns sort numerically with Long.compare, so 9 comes before 120 although
		// their texts would sort the other way; a disabled bound shows blank but still sorts by
		// its stored value.
		content.addColumn((ValueProvider<Threshold, String> & Serializable) this::lowerBoundText).setCaption("Lower Bound").setWidth(120)
		.setComparator((SerializableComparator<Threshold> & Serializable) (a, b) -> Long.compare(a.getLowerBound(), b.getLowerBound()));
		content.addColumn((ValueProvider<Threshold, String> & Serializable) this::upperBoundText).setCaption("Upper Bound").setWidth(120)
		.setComparator((SerializableComparator<Threshold> & Serializable) (a, b) -> Long.compare(a.getUpperBound(), b.getUpperBound()));
		
		
		// Created after the columns and handed this selector, so the set actions work on this
		// grid's thresholds.
		setSelector = new ThresholdSetSelector(this);
	}

	private String telemetryText(Threshold threshold) {
		return ThresholdNames.getTelemetryName(threshold);
	}
	
	private String lowerBoundText(Threshold threshold) {
		return formatBound(threshold.getLowerBound(), threshold, ThresholdBound.LOWER_BOUND);
	}
	
	private String upperBoundText(Threshold threshold) {
		return formatBound(threshold.getUpperBound(), threshold, ThresholdBound.UPPER_BOUND);
	}
	
	/**
	 * Builds "value unit" only when the bound is enabled. For example, an enabled lower bound of
	 * 500 gives "500 " followed by the unit label for the threshold's unit level. If the telemetry
	 * type is unknown, the text keeps its trailing space: "500 ". A disabled bound gives "".
	 */
	private String formatBound(long time, Threshold threshold, ThresholdBound bound) {
		if (bound.isEnabled(threshold)) {
			StringBuilder text = new StringBuilder();
			text.append(time);
			text.append(' ');
			// A null type means the identifier has no known telemetry type, so no unit label is
			// appended.
			TelemetryType telemetryType = ThresholdNames.getTelemetryType(threshold.getTelemetryIdentifier());
			if (null != telemetryType) {
				text.append(telemetryType.getUnit().getLabel(bound.getUnitLevel(threshold)));
			}
			return text.toString();
		}
		return "";
	}
	
	@Override
	protected Threshold createDefaultItem() {
		return createThreshold();
	}
	
	/**
	 * Kept separate from createDefaultItem so a subclass can supply a different Threshold for new
	 * rows.
	 */
	protected Threshold createThreshold() {
		return new Threshold();
	}
	
	@Override
	protected AbstractEditForm<Threshold> createDataProvider() {
		return new ThresholdForm();
	}

}
