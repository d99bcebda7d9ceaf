package com.torrenex.web.config.recording.telemetries;

import com.torrenex.data.config.GroupConfig;
import com.torrenex.web.common.selector.AbstractConfigTab;
import com.torrenex.web.config.recording.RecordingSettingsView;
import com.vaadin.ui.Component;

/**
 * Tab for telemetry settings.
 * 
 */
public class TelemetriesTab extends AbstractConfigTab<GroupConfig> {

    public static final String CAPTION = "Telemetries"; //$NON-NLS-1$
	public static final String SETTINGS_KEY = "telemetrySettings"; //$NON-NLS-1$

    private TelemetrySelector selector;
	private RecordingSettingsView owner;

    public TelemetriesTab(RecordingSettingsView owner) {
        this.owner = owner;
    }

    @Override
    protected Component createContent() {
        // The selector is built only when the content is created, so refresh before that point
        // would throw a NullPointerException.
        selector = new TelemetrySelector(getConfig());
        return selector;
    }

    @Override
    public String getCaption() {
        return CAPTION;
    }

    @Override
    public void refresh() {
        super.refresh();
        selector.reload();
    }

    @Override
    public boolean isTabVisible() {
    	// Hidden for the root group config, and shown only while the owner reports this settings
    	// key as inherited.
    	return !((GroupConfig) getEditor().getBean()).isRoot() && owner.isInheritedSetting(SETTINGS_KEY);
    }
    
    @Override
    public String getSettingsName() {
    	return SETTINGS_KEY;
    }
}
