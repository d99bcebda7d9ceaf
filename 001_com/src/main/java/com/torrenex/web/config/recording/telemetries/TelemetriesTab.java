package com.torrenex.web.config.recording.telemetries;

import com.torrenex.data.config.GroupConfig;
import com.torrenex.web.common.selector.AbstractSelectorItem;
import com.torrenex.web.config.recording.GroupSettingsForm;
import com.vaadin.ui.Component;

/**
 * Tab for telemetry settings.
 * 
 */
public class TelemetriesTab extends AbstractSelectorItem<GroupConfig> {

    public static final String CAPTION = "Telemetries"; //$NON-NLS-1$
	public static final String SETTINGS_KEY = "telemetrySettings"; //$NON-NLS-1$

    private TelemetrySelector selector;
	private GroupSettingsForm owner;

    public TelemetriesTab(GroupSettingsForm owner) {
        this.owner = owner;
    }

    @Override
    protected Component createContent() {
        // The selector is built only when the content is created, so onActivate before that point
        // would throw a NullPointerException.
        selector = new TelemetrySelector(getCurrentBean());
        return selector;
    }

    @Override
    public String getCaption() {
        return CAPTION;
    }

    @Override
    public void onActivate() {
        super.onActivate();
        selector.reload();
    }

    @Override
    public boolean isSkipped() {
    	// Skipped for non-root groups that inherit this setting from their parent.
    	return !getCurrentBean().isRoot() && owner.isInheritedSetting(SETTINGS_KEY);
    }
    
    @Override
    public String getStepName() {
    	return SETTINGS_KEY;
    }
}
