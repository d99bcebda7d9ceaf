/*
 * Form for a JFR recording action that adds a configuration mode to the inherited time fields.
 * Depending on the mode, it shows either a predefined profile or free-text settings. createFields
 * binds the mode group, the profile combo box and the settings area and keeps references to them.
 * postConstruct then calls updateVisibility so that only the field for the current mode shows, and
 * the mode group's listener repeats this whenever the user picks another mode. The settings area
 * has an upload button that opens a JfrSettingsUploadDialog, which fills that same area from a
 * .jfc file.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.data.config.triggers.actions.JfrConfigMode;
import com.torrenex.data.config.triggers.actions.JfrDefaultProfile;
import com.torrenex.data.config.triggers.actions.RecordJfrAction;
import com.torrenex.web.common.widgets.EnumComboBox;
import com.vaadin.data.Converter;
import com.vaadin.data.HasValue;
import com.vaadin.data.Result;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.TextArea;

import java.io.Serializable;
import java.util.Arrays;

public class RecordJfrForm extends RecordArtifactForm<RecordJfrAction> {

    private RadioButtonGroup<JfrConfigMode> configModeGroup;

    private EnumComboBox profileNameField;

    private TextArea settingsArea;

    public static final String CONFIG_MODE = "configMode";

    public static final String PROFILE_NAME = "profileName";

    public static final String CONFIG = "config";

    @BeanConstructor
    public RecordJfrForm() {
        this(false);
    }

    public RecordJfrForm(boolean embedded) {
        super(embedded);
    }

    @Override
    protected void createFields() {
        super.createFields();
        // The fields are stored as they are bound because updateVisibility needs them later.
        bindField(configModeGroup = createConfigModeField(), RecordJfrAction::getConfigMode, RecordJfrAction::setConfigMode);
        // The converter maps the combo box text to the JfrDefaultProfile whose toString equals it,
        // and maps back with toString. A name matching no constant gives an error result such as
        // "Unknown profile: x" instead of a value.
        bindField(profileNameField = createProfileNameField(), RecordJfrAction::getProfileName, RecordJfrAction::setProfileName,
                Converter.from(name -> Arrays.stream(JfrDefaultProfile.values()).filter(p -> p.toString().equals(name)).findFirst()
                        .map(Result::ok).orElseGet(() -> Result.error("Unknown profile: " + name)), JfrDefaultProfile::toString));
        bindField(settingsArea = createSettingsField(), RecordJfrAction::getSettings, RecordJfrAction::setSettings);
    }


    @Override
    protected void postConstruct() {
        super.postConstruct();
        // Sets the first visibility state, since the mode listener ignores changes that the user
        // did not make.
        updateVisibility();
    }


    private RadioButtonGroup<JfrConfigMode> createConfigModeField() {
        var radioGroup = new RadioButtonGroup<JfrConfigMode>("Configuration mode", Arrays.asList(JfrConfigMode.values()));
        radioGroup.setId(CONFIG_MODE);
        radioGroup.addValueChangeListener(event -> {
            // Values set by the program, such as loading the bound action, do not trigger this.
            if (event.isUserOriginated()) {
                updateVisibility();
            }
        });
        return radioGroup;
    }

    private EnumComboBox createProfileNameField() {
        var profileNameField = new EnumComboBox("Profile name", JfrDefaultProfile.class);
        profileNameField.setDescription("JFR profiles are loaded from the <tt>lib/jfr</tt> directory of the monitored VM. "
                + "By default, only \"default\" and \"profile\" are available.", ContentMode.HTML);
        profileNameField.setId(PROFILE_NAME);
        return profileNameField;
    }

    private TextArea createSettingsField() {
        TextArea settingsArea = createTextArea(CONFIG, "JFR Settings", "Please enter JFR settings");
        settingsArea.setRows(10);
        // The cast makes the lambda listener Serializable as well as a ClickListener. The dialog
        // gets this settings area, so an upload overwrites its text.
        addAssociated(settingsArea, new Button("Upload file", (Button.ClickListener & Serializable)event -> new JfrSettingsUploadDialog(settingsArea).open()));
        return settingsArea;
    }

    @Override
    public String getTypeName() {
        return "JFR snapshot";
    }

    private void updateVisibility() {
        JfrConfigMode configMode = configModeGroup.getValue();
        // When no mode is selected, both comparisons are false and both fields are hidden.
        setFieldVisible(profileNameField, configMode == JfrConfigMode.PREDEFINED);
        setFieldVisible(settingsArea, configMode == JfrConfigMode.CONFIG_FILE);
    }


}
