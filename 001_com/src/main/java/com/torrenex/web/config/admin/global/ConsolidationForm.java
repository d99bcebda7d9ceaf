/*
 * Builds an admin form whose sliders set how many days each kind of recorded data is kept before
 * it is purged, bound through a Vaadin Binder to a GlobalConfig bean. createFields lays out an
 * intro label, the transaction slider with its "Indefinitely" checkbox, then the sample,
 * violation, alert and heap sliders, and a reset button. The transaction and sample sliders are
 * coupled so that sample retention is pulled down to the transaction value and flagged with a
 * warning. Each slider binding is kept in a field so that resetToDefaults can reload every slider
 * from a fresh GlobalConfig.
 */
package com.torrenex.web.config.admin.global;

import com.welneria.framework.events.ModifiedListener;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.WizardStep2;
import com.torrenex.web.common.form.NoOpWizardStep;
import com.torrenex.web.common.widgets.WideLabel;
import com.vaadin.data.Binder;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.AbstractErrorMessage;
import com.vaadin.server.Setter;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.ErrorLevel;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Slider;

import java.io.Serializable;

public class ConsolidationForm extends AbstractForm<GlobalConfig, WizardStep2> {
	public static final String resetButtonId = "resetDefaultButton";
	public static final String infiniteTransactionDaysKey = "infiniteTransactionDays";

	public static final String transactionDaysKey = "transactionDays";
	public static final String sampleDaysKey = "sampleDays";
	public static final String violationDaysKey = "violationDays";
	public static final String alertDaysKey = "alertDays";
	public static final String heapDaysKey = "heapMonths";

	private GlobalConfig config;
	private ModifiedListener session;
	private Binder.Binding<GlobalConfig, Integer> transactionDaysBinding;
	private Binder.Binding<GlobalConfig, Integer> sampleDaysBinding;
	private Binder.Binding<GlobalConfig, Integer> violationDaysBinding;
	private Binder.Binding<GlobalConfig, Integer> alertDaysBinding;
	private Binder.Binding<GlobalConfig, Integer> heapDaysBinding;

	private Slider transactionSlider;
	private CheckBox infiniteCheckBox;
	private Slider sampleSlider;

	public ConsolidationForm(ModifiedListener session, GlobalConfig config) {
		this.session = session;
		this.config = config;
		setController(new NoOpWizardStep());
	}

	protected GlobalConfig getConfig() {
		return config;
	}

	@Override
	protected void createFields() {
		endFormSection();

		addComponent(new WideLabel(
				"torrenex <b>purges data with limited historical significance</b> after a number of days in order to save disk space.<p>Please indicate how many days you would like to retain your data.</p>",
				ContentMode.HTML));

		startFormLayout();
		runAdaptive(500, () -> {
			transactionDaysBinding = createSliderBinding(transactionDaysKey, "Keep transactions for", "days", 2, 365,
					(ValueProvider<GlobalConfig, Integer> & Serializable) GlobalConfig::getFixedTransactionDays,
					(Setter<GlobalConfig, Integer> & Serializable) (GlobalConfig bean, Integer value) -> bean.setFixedTransactionDays(value));
			transactionSlider = (Slider) transactionDaysBinding.getField();
			// Fires on any change, not only user ones, and ignores the checkbox. For example, if
			// sample is 30 and transaction drops to 10, sample is set to 10.
			transactionSlider.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
				if (sampleSlider.getValue() > transactionSlider.getValue()) {
					limitSampleDays();
				}
			});
			infiniteCheckBox = createInfiniteTransactionDaysField();
			bindField(infiniteCheckBox, (ValueProvider<GlobalConfig, Boolean> & Serializable) GlobalConfig::getInfiniteTransactionDays,
					(Setter<GlobalConfig, Boolean> & Serializable) (GlobalConfig bean,
							Boolean value) -> bean.setInfiniteTransactionDays(value));
		});

		sampleDaysBinding = createSliderBinding(sampleDaysKey, "Keep method samples for", "days", 1, 60,
				(ValueProvider<GlobalConfig, Integer> & Serializable) GlobalConfig::getSampleDays,
				(Setter<GlobalConfig, Integer> & Serializable) (GlobalConfig bean, Integer value) -> bean.setSampleDays(value));
		sampleSlider = (Slider) sampleDaysBinding.getField();
		sampleSlider.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
			// Only user drags are clamped, and only while the transaction days are finite. For
			// example, with transaction at 7, dragging sample to 14 snaps it back to 7. The
			// programmatic setValue inside limitSampleDays is not user-originated, so it does not
			// re-enter this branch.
			if (e.isUserOriginated() && !infiniteCheckBox.getValue() && ((double) e.getValue()) > transactionSlider.getValue()) {
				limitSampleDays();
			}
		});
		violationDaysBinding = createSliderBinding(violationDaysKey, "Keep threshold violations for", "days", 1, 200,
				(ValueProvider<GlobalConfig, Integer> & Serializable) GlobalConfig::getViolationDays,
				(Setter<GlobalConfig, Integer> & Serializable) (GlobalConfig bean, Integer value) -> bean.setViolationDays(value));
		alertDaysBinding = createSliderBinding(alertDaysKey, "Keep alerts for", "days", 1, 200,
				(ValueProvider<GlobalConfig, Integer> & Serializable) GlobalConfig::getAlertDays,
				(Setter<GlobalConfig, Integer> & Serializable) (GlobalConfig bean, Integer value) -> bean.setAlertDays(value));
		heapDaysBinding = createSliderBinding(heapDaysKey, "Keep memory snapshots for", "days", 1, 365,
				(ValueProvider<GlobalConfig, Integer> & Serializable) GlobalConfig::getHeapDays,
				(Setter<GlobalConfig, Integer> & Serializable) (GlobalConfig bean, Integer value) -> bean.setHeapDays(value));

		endFormSection(true);

		Button button = new Button("Reset To Default");
		button.addClickListener((Button.ClickListener & Serializable) event -> {
			resetToDefaults();
		});
		button.setId(resetButtonId);
		addComponent(button);

		startFormLayout();
	}

	private void limitSampleDays() {
		// Slider values are doubles, so the transaction value is copied as is. The sample slider's
		// 1 to 60 range still bounds what it can hold.
		sampleSlider.setValue(transactionSlider.getValue());
		// Warning level leaves the value accepted while telling the user why it moved.
		sampleSlider.setComponentError(new UserError("Limited by transaction retention", AbstractErrorMessage.ContentMode.TEXT, ErrorLevel.WARNING));
	}

	@Override
	protected void refresh() {
		// The base refresh runs first, then the slider's enabled state is recomputed from the
		// checkbox. This way a stored indefinite setting shows the slider disabled.
		super.refresh();
		updateTransactionSliderState();
	}

	private CheckBox createInfiniteTransactionDaysField() {
		// The listener keeps the slider's enabled state in step each time the checkbox is toggled.
		return createCheckBox(infiniteTransactionDaysKey, "Indefinitely",
				(HasValue.ValueChangeListener & Serializable) event -> updateTransactionSliderState());
	}

	private void updateTransactionSliderState() {
		// The day count stays bound and stored while disabled; only editing is blocked.
		setFieldEnabled(transactionSlider, !infiniteCheckBox.getValue());
	}

	/**
	 * Every retention slider goes through here, so they share the same style name and the same
	 * double-to-Integer conversion.
	 */
	private Binder.Binding<GlobalConfig, Integer> createSliderBinding(String key, String caption, String unit, int min, int max,
			ValueProvider<GlobalConfig, Integer> provider, Setter<GlobalConfig, Integer> setter) {
		Slider slider = createSlider(key, caption, min, max, unit);
		slider.addStyleName("consolidation");

		// Sliders hold doubles while the bean properties are Integer, so the inherited converter
		// maps between them in both directions.
		return bindField(slider, provider, setter, doubleToIntConverter);
	}

	private void resetToDefaults() {
		// A freshly constructed GlobalConfig supplies the default values. Only the sliders'
		// displayed values are replaced from it; the bound config is left alone.
		GlobalConfig bean = new GlobalConfig();

		// Only the five slider bindings are read. The checkbox binding is not stored in a field,
		// so the indefinite flag keeps its current value.
		transactionDaysBinding.read(bean);
		sampleDaysBinding.read(bean);
		violationDaysBinding.read(bean);
		alertDaysBinding.read(bean);
		heapDaysBinding.read(bean);
	}

	@Override
	protected ModifiedListener getModifiedListener() {
		// The session passed to the constructor is the listener handed back to the base form.
		return session;
	}

	@Override
	protected int getPriority() {
		return 500;
	}

	@Override
	protected GlobalConfig getBean() {
		// Edits made through the bindings target the config instance given at construction.
		return getConfig();
	}
}
