/*
 * Settings popup panel with a single select for the sparkline scale strategy. applyViewSettings
 * loads the stored scale mode into the select, saveViewSettings writes the chosen strategy's mode
 * back, and onApply tells the owning view to refresh so the new scaling shows.
 */
package com.torrenex.web.views.sparklines;

import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.data.user.viewsettings.VmPanelSettings;
import com.torrenex.web.common.CustomPopupButton;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.ViewSettingsBase;
import com.vaadin.ui.Component;

public class SparklineScalePanel extends ViewSettingsBase
{
	private VmsView listener;
	private EnumShortNameSelect<SparklineScaleStrategy> scaleCombo;

	public SparklineScalePanel(VmsView listener, CustomPopupButton popup)
	{
		super(popup);
		this.listener = listener;
		build();
	}

	@Override
	protected void fillContent()
	{
		// fillContent creates the select, so scaleCombo is null until it has run, and the other
		// methods that read it need it to exist.
		scaleCombo = new EnumShortNameSelect<>("Sparklines are scaled", SparklineScaleStrategy.class);
		addPanel(scaleCombo, true);
	}

	private void addPanel(Component component, boolean expand)
	{
		addComponent(component);
		// With expand true, the select is given full width and an expand ratio; false leaves it
		// unstretched.
		if (expand)
		{
			component.setWidthFull();
			setExpandRatio(component, 1.0F);
		}
	}

	@Override
	protected void onApply()
	{
		super.onApply();
		// The view is refreshed only after the base class's apply step has finished.
		listener.refreshTriggered();
	}

	public SparklineScaleStrategy getScaleStrategy()
	{
		// Returns the selected strategy; null if nothing is selected.
		return scaleCombo.getValue();
	}

	@Override
	protected void applyViewSettings(ViewSettings viewSettings)
	{
		VmPanelSettings settings = viewSettings.getVmPanelSettings();
		// fromScaleMode returns null for a mode no strategy maps to, so null is then passed to the
		// select.
		scaleCombo.setValue(SparklineScaleStrategy.fromScaleMode(settings.getSparkLineScaleMode()));
	}

	@Override
	protected void saveViewSettings(ViewSettings viewSettings)
	{
		// With nothing selected, getValue returns null and this line throws NullPointerException.
		viewSettings.getVmPanelSettings().setSparkLineScaleMode(scaleCombo.getValue().getScaleMode());
	}
}
