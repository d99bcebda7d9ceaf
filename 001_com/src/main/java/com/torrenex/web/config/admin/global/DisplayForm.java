/*
 * Edits three display settings of a shared GlobalConfig (window title, default theme and frequency
 * unit) by binding one widget per setting to the config's getter and setter pair. It also adds a
 * button that opens the dialog for hiding Devops telemetries. The form reads and writes the config
 * object given to its constructor and reports edits to the listener it was given.
 */
package com.torrenex.web.config.admin.global;

import com.welneria.framework.events.ModifiedListener;
import com.torrenex.data.config.DefaultTheme;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.WizardStep2;
import com.torrenex.web.common.form.CheckedStringField;
import com.torrenex.web.common.form.NoOpWizardStep;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;

public class DisplayForm extends AbstractForm<GlobalConfig, WizardStep2> {

	/**
	 * Keys passed to the field factories below, one per bound setting.
	 */
	public static final String DEFAULT_THEME_KEY = "defaultTheme";
	public static final String WINDOW_TITLE_KEY = "windowTitle";
	public static final String FREQUENCY_UNIT_KEY = "frequencyUnit";

	private GlobalConfig config;
	private ModifiedListener context;

	public DisplayForm(ModifiedListener context, GlobalConfig config) {
		this.context = context;
		this.config = config;
		// The controller is a step that does nothing, so the form has no wizard-step behaviour of
		// its own.
		setController(new NoOpWizardStep());
	}
	
	protected GlobalConfig getConfig() {
		return config;
	}

	@Override
	protected void createFields() {
		// Only the window title goes through CheckedStringField.USED_VALUE_CONVERTER between
		// widget and config; the two enum fields bind without a converter.
		bindField(createWindowTitleField(), GlobalConfig::getWindowTitle, GlobalConfig::setWindowTitle, CheckedStringField.USED_VALUE_CONVERTER);
		bindField(createDefaultThemeField(), GlobalConfig::getDefaultTheme, GlobalConfig::setDefaultTheme);
		bindField(createFrequencyUnitField(), GlobalConfig::getFrequencyUnit, GlobalConfig::setFrequencyUnit);
		// The hidden-telemetry button is added after the fields so it sits below them.
		addComponent(createHideDevopsTelemetriesButton());
	}

	@SuppressWarnings("serializable")
	private Button createHideDevopsTelemetriesButton() {
		Button result = new Button("Configure Hidden Devops Telemetries");
		// Each click constructs a new dialog rather than reusing one.
		result.addClickListener(event -> new HideDevopsTelemetriesDialog().open());
		return result;
	}

	private EnumShortNameSelect<DefaultTheme> createDefaultThemeField() {
		return createEnumField(DEFAULT_THEME_KEY, "Default theme", DefaultTheme.class);
	}

	private CheckedStringField createWindowTitleField() {
		return createSelectField(WINDOW_TITLE_KEY, "Custom window title", "Please enter a window title");
	}

	private EnumShortNameSelect<FrequencyUnit> createFrequencyUnitField() {
		EnumShortNameSelect<FrequencyUnit> result = createEnumField(FREQUENCY_UNIT_KEY, "Frequency unit for telemetries", FrequencyUnit.class);
		// The description uses HTML content mode, so any markup in it is rendered rather than
		// shown as text.
		result.setDescription("Many small telemetries display frequency values. Choose a frequency setting that corresponds to the average transaction volume.", ContentMode.HTML);
		return result;
	}

	@Override
	protected ModifiedListener getModifiedListener() {
		return context;
	}

	@Override
	protected GlobalConfig getBean() {
		return getConfig();
	}
	
}
