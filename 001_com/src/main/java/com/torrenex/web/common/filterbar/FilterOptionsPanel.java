/*
 * Popup content with match-case and regex checkboxes that edit the owner bar's settings object.
 * The boxes are loaded from the settings when built and again on cancel, and written back on apply
 * before the bar refilters.
 */
package com.torrenex.web.common.filterbar;

import com.torrenex.data.user.viewsettings.SearchSettings;
import com.torrenex.web.common.CustomPopupButton;
import com.torrenex.web.common.widgets.SettingsPopupLayout;
import com.vaadin.ui.CheckBox;

public abstract class FilterOptionsPanel<S extends SearchSettings> extends SettingsPopupLayout {
    public static final String matchCaseCheckBoxId = "matchCaseCheckBox";
    public static final String regexCheckBoxId = "regexCheckBox";

    private FilterBar<S> owner;
    private CheckBox matchCaseBox;
    private CheckBox regexBox;

    protected FilterOptionsPanel(CustomPopupButton popupButton, FilterBar<S> owner) {
        super(popupButton);
        this.owner = owner;
    }

    @Override
    protected void build() {
        super.build();
        // loadSettings reads the boxes that fillContent creates, so they must exist by the time
        // build reaches this line.
        loadSettings(owner.getSettings());
    }

    @Override
    protected void onApply() {
        super.onApply();
        // Settings are saved before triggerFilter so buildFilter reads the new match-case and
        // regex values.
        saveSettings(owner.getSettings());
        owner.triggerFilter();
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // Reloading discards box changes the user made without applying them.
        loadSettings(owner.getSettings());
    }

    protected void loadSettings(S settings) {
        matchCaseBox.setValue(settings.isMatchCase());
        regexBox.setValue(settings.isRegex());

    }

    protected void saveSettings(S settings) {
        settings.setMatchCase(matchCaseBox.getValue());
        settings.setRegex(regexBox.getValue());
    }

    @Override
    protected void fillContent() {
        matchCaseBox = new CheckBox("Match case");
        matchCaseBox.setId(matchCaseCheckBoxId);
        regexBox = new CheckBox("Regular expression");
        regexBox.setId(regexCheckBoxId);
        addComponent(matchCaseBox);
        addComponent(regexBox);
    }
}
