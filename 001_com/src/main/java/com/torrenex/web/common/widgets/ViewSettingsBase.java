/*
 * Settings popup base that keeps subclass controls in step with the application's current view
 * settings: loaded when built, saved on apply, and reloaded on cancel to drop unsaved edits.
 */
package com.torrenex.web.common.widgets;

import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.CustomPopupButton;

public abstract class ViewSettingsBase extends SettingsPopupLayout {
    protected ViewSettingsBase(CustomPopupButton popup) {
        super(popup);
    }

    protected abstract void applyViewSettings(ViewSettings settings);

    protected abstract void saveViewSettings(ViewSettings settings);

    @Override
    protected void build() {
        super.build();
        applyViewSettings(getViewSettings());
    }

    @Override
    protected void onApply() {
        super.onApply();
        saveViewSettings(getViewSettings());
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        applyViewSettings(getViewSettings());
    }

    private ViewSettings getViewSettings() {
        // Fetched from the application instance on each call rather than cached.
        return TorrenexApplication.getInstance().getViewSettings();
    }
}
