/*
 * Edit form for a Threshold bean, laid out as a telemetry picker, custom name, target, one row per
 * ThresholdBound (enable checkbox, value field, unit label or unit select) and one row per
 * ThresholdTimeField, with a duplicate-inhibit checkbox at the end. A telemetry is picked in a
 * hierarchy selector and pushed into the read-only field through telemetryBinding.
 * TelemetryConverter then remembers the picked type and rebuilds the unit widgets of the bound
 * rows. createFields fills boundRows, and refreshBoundRows, isAnyBoundEnabled and getUnitIndex all
 * depend on it. save writes the chosen unit indexes back into the bean only after the base save
 * succeeds.
 */
package com.torrenex.web.config.recording.thresholds;

import com.welneria.framework.events.StringUtil;
import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.config.triggers.TimeUnit;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.form.CheckedStringField;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.widgets.CaptionedSelect;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.ListenedButton;
import com.torrenex.web.config.common.thresholds.ThresholdNames;
import com.torrenex.web.views.data.common.sparklines.TelemetryHierarchySelector;
import com.vaadin.data.Binder;
import com.vaadin.data.Converter;
import com.vaadin.data.HasValue;
import com.vaadin.data.Result;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.ValueContext;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.ErrorLevel;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ThresholdForm extends AbstractEditForm<Threshold> {
	/**
	 * Keys passed to the create helpers for the telemetry, custom name, target and inhibit fields.
	 */
	public static final String telemetryIdentifierKey = "telemetryIdentifier";
	public static final String customNameKey = "customName";
	public static final String targetKey = "target";
	public static final String inhibitDuplicateKey = "inhibitDuplicateForContinuousViolation";
	/**
	 * Upper limit in em for a bound value field on a narrow browser. For example, a unit with 19
	 * max digits would want 20em but is capped at 12em.
	 */
	private static final int maxFieldWidth = 12;

	/**
	 * Filled by createBoundField while createFields runs, one entry per bound. Readers check its
	 * size or rely on it being complete.
	 */
	private EnumMap<ThresholdBound, ThresholdRow> boundRows = new EnumMap<>(ThresholdBound.class);

	private CheckedStringField customNameField;
	/**
	 * Kept so that chooseTelemetry can push a chosen identifier into the telemetry field without
	 * touching the edited bean.
	 */
	private Binder.Binding<Threshold, PersistentTelemetryIdentifier> telemetryBinding;

	@Override
	protected void createFields() {
		// The converter turns the identifier into a display name and back. The validator rejects a
		// name that another threshold already uses.
		telemetryBinding =
				bindField(createTelemetryField(), Threshold::getTelemetryIdentifier, Threshold::setTelemetryIdentifier,
						new TelemetryConverter(), this::validateTelemetryIdentifier);
		customNameField = createCustomNameField();
		bindField(customNameField, Threshold::getCustomName, Threshold::setCustomName);
		bindField(createTargetField(), Threshold::getTarget, Threshold::setTarget);
		// The checkbox is created before the value field because createBoundField stores both in
		// the row it registers.
		for(ThresholdBound bound : ThresholdBound.values()) {
			startRow();
			CheckBox enabledCheckBox = createThresholdEnabledField(bound);
			bindField(enabledCheckBox, bound.getEnabledProvider(), bound.getEnabledSetter());
			// A null value passes. A value below 1 fails only while the field is enabled, so 0 in
			// a disabled bound is accepted.
			bindField(createBoundField(bound, enabledCheckBox), bound.getValueProvider(), bound.getValueSetter(),
					IntegerField.LONG_CONVERTER, (value, c) -> {
						Optional<Component> component = c.getComponent();
						// disabled bounds are not validated
						if(value != null && component.isPresent() && component.get().isEnabled()) {
							if(value < 1) {
								return ValidationResult.error("Please enter a positive number");
							}
						}
						return ValidationResult.ok();
					});
			endRow();
		}
		// Each time field gets a row with an integer amount and a TimeUnit select.
		for(ThresholdTimeField field : ThresholdTimeField.values()) {
			startRow();
			bindField(createDurationField(field), field.getTimeProvider(), field.getTimeSetter(), IntegerField.INTEGER_CONVERTER);
			bindField(createDurationSelect(field), field.getUnitProvider(), field.getUnitSetter());
			endRow();
		}
		bindField(createInhibitCheckBox(), Threshold::isInhibitDuplicateForContinuousViolation,
				Threshold::setInhibitDuplicateForContinuousViolation);
	}

	@Override
	protected void refresh() {
		super.refresh();
		// Runs after the base refresh so the enabled state follows the checkbox values that were
		// just loaded.
		refreshBoundRows();
	}

	private CheckedStringField createCustomNameField() {
		CheckedStringField field = createSelectField(customNameKey, "Custom name",  "Please enter a custom name");
		field.setDescription(
				"If you define multiple thresholds for the same telemetry, the custom name will help you identify the threshold in " +
				"the threshold trigger configuration and the threshold violation views.", ContentMode.HTML);
		return field;
	}

	private EnumShortNameSelect<Threshold.Target> createTargetField() {
		EnumShortNameSelect<Threshold.Target> targetSelect = createEnumField(targetKey, "Threshold target", Threshold.Target.class);
		targetSelect.setDescription("If the target is \"" + Threshold.Target.SINGLE_VMS + "\", the threshold will be applied to the " +
				"telemetry value of each each VM.<br/>" + "If the target is \"" + Threshold.Target.GROUP + "\", the threshold will be applied " +
				"to the telemetry value of the VM group.", ContentMode.HTML);
		return targetSelect;
	}

	private void refreshBoundRows() {
		// rows are only complete once all bounds have been added
		if(boundRows.size() != ThresholdBound.values().length) {
			return;
		}
		for(ThresholdBound bound : ThresholdBound.values()) {
			ThresholdRow row = boundRows.get(bound);
			boolean enabled = row.enabledCheckBox.getValue();
			// The value field, unit label and unit select all follow the bound's checkbox.
			setFieldEnabled(row.valueField, enabled);
			row.unitLabel.setEnabled(enabled);
			row.unitSelect.setEnabled(enabled);
		}
	}

	private TextField createTelemetryField() {
		TextField field = createTextField(telemetryIdentifierKey, "Telemetry", (String)null);
		// Read-only, so the value only changes through the Choose button.
		field.setReadOnly(true);
		Button selectButton = new ListenedButton("Choose", e -> chooseTelemetry());
		addAssociated(field, selectButton);
		return field;
	}

	private void chooseTelemetry() {
		TelemetryHierarchySelector hierarchySelector = new TelemetryHierarchySelector(selectedNodes -> {
			// An empty selection leaves the field unchanged, and only the first selected node is
			// used.
			if(selectedNodes.size() > 0) {
				TelemetryType selectedTelemetryType = (TelemetryType)selectedNodes.get(0).getMemento();
				// a temporary threshold carries the chosen telemetry into the field
				Threshold threshold = new Threshold();
				threshold.setTelemetryIdentifier(selectedTelemetryType.getTelemetryIdentifier());
				// Reading the temporary bean runs convertToPresentation, which sets the
				// converter's selected type and rebuilds the unit widgets.
				telemetryBinding.read(threshold);
			}
		});
		hierarchySelector.open();
	}

	private boolean isDuplicateName(String name, Threshold threshold) {
		// Compared by identity, so the threshold being edited never counts as its own duplicate.
		for(Threshold t : getHost().getItems()) {
			if(t != threshold && ThresholdNames.nameOf(t).equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds each bound row's unit label or selector for the given telemetry. A null type falls
	 * back to the plain unit. Does nothing until the bound rows exist, because the converter can
	 * run before createFields has created them.
	 */
	private void updateUnitLabels(TelemetryType type) {
		// The converter can run before createFields has created any rows.
		if(boundRows.size() == 0) {
			return;
		}
		for(Map.Entry<ThresholdBound, ThresholdRow> entry : boundRows.entrySet()) {
			ThresholdBound bound = entry.getKey();
			ThresholdRow row = entry.getValue();
			IntegerField valueField = row.valueField;
			// A null type falls back to the plain unit.
			TelemetryUnit unit = type != null ? type.getUnit() : TelemetryUnit.PLAIN;
			String[] labels = unit.getLabels();
			Threshold threshold = getBean();
			// The stored unit index is kept only if it is in range and the telemetry is the one
			// saved in the bean. Otherwise the default index is used and the value is reset to
			// "0". For example, with 3 labels a stored index of 5 resets the row.
			int initialUnitIndex = bound.getUnitLevel(threshold);
			int index;
			// the stored unit only applies to the telemetry it was saved for
			if(initialUnitIndex >= labels.length || type == null ||
					!type.getTelemetryIdentifier().equals(threshold.getTelemetryIdentifier())) {
				index = unit.getDefaultIndex();
				valueField.setValue("0");
			} else {
				index = initialUnitIndex;
			}
			valueField.setMaxLength(unit.getMaxDigits());
			// One em per digit plus one. For example, 19 digits gives 20em, or 12em on a narrow
			// browser.
			int space = unit.getMaxDigits() + 1;
			valueField.setWidth(isNarrowBrowser() ? Math.min(maxFieldWidth, space) : space, Sizeable.Unit.EM);
			valueField.markAsDirty();
			Label unitLabel = row.unitLabel;
			CaptionedSelect<Integer> unitSelect = row.unitSelect;
			// A unit with one label shows a static label. With more labels, a select is shown
			// whose items are the indexes 0..n-1, captioned with the labels.
			if(labels.length == 1) {
				unitLabel.setVisible(true);
				unitSelect.setVisible(false);
				unitLabel.setValue(labels[0]);
			} else {
				unitLabel.setVisible(false);
				unitSelect.setVisible(true);
				unitSelect.clearItems();
				Map<Integer, String> captions = new HashMap<>();
				for(int i = 0; i < labels.length; i++) {
					unitSelect.addItem(i);
					captions.put(i, labels[i]);
				}
				unitSelect.setCaptions(captions);
				// The index comes from the branch above, so it is either the stored level or the
				// unit's default.
				unitSelect.setValue(index);
				unitSelect.refresh();
			}
		}
	}

	@Override
	public boolean save(boolean ignoreValidationErrors) {
		// Unit levels are written only after the base save succeeded, so a failed save leaves them
		// untouched.
		boolean saved = super.save(ignoreValidationErrors);
		if(saved) {
			Threshold threshold = getBean();
			for(ThresholdBound bound : ThresholdBound.values()) {
				bound.setUnitLevel(getUnitIndex(bound), threshold);
			}
		}
		return saved;
	}

	@Override
	public boolean validate() {
		if(!super.validate()) {
			return false;
		}
		// Runs only after field validation passed. Both bounds unchecked is rejected even when
		// every field is valid.
		if(!isAnyBoundEnabled()) {
			showError("Please enable either a lower or an upper bound");
			return false;
		}
		return true;
	}

	private boolean isAnyBoundEnabled() {
		for(ThresholdBound bound : ThresholdBound.values()) {
			// Relies on createFields having put a row for every bound. Calling this earlier would
			// throw on the missing row.
			if(boundRows.get(bound).enabledCheckBox.getValue()) {
				return true;
			}
		}
		return false;
	}

	private int getUnitIndex(ThresholdBound bound) {
		CaptionedSelect<Integer> unitSelect = boundRows.get(bound).unitSelect;
		// A hidden select means the unit has a single label, so index 0 is stored.
		if(unitSelect.isVisible()) {
			return unitSelect.getValue();
		} else {
			return 0;
		}
	}

	@NotNull
	private CheckBox createThresholdEnabledField(ThresholdBound bound) {
		// Toggling the checkbox re-syncs the enabled state of every bound row.
		return createCheckBox(bound.getEnabledKey(), bound.toString(), (HasValue.ValueChangeListener<Boolean>)e -> refreshBoundRows());
	}

	@NotNull
	private IntegerField createBoundField(ThresholdBound bound, CheckBox enabledCheckBox) {
		IntegerField valueField = createIntegerField(bound.getValueKey(), null, isNarrowBrowser() ? 12 : 19,
				"Please enter a " + bound.toString().toLowerCase(), bound.getDescription());
		Label unitLabel = new Label();
		addAssociated(valueField, unitLabel);
		CaptionedSelect<Integer> unitSelect = new CaptionedSelect<>();
		unitSelect.setEmptySelectionAllowed(false);
		addAssociated(valueField, unitSelect);
		// Registering the row here is what fills boundRows during createFields.
		boundRows.put(bound, new ThresholdRow(valueField, enabledCheckBox, unitLabel, unitSelect));
		return valueField;
	}

	private boolean isNarrowBrowser() {
		// A window narrower than 450 pixels counts as narrow and gets smaller field widths.
		return Page.getCurrent().getBrowserWindowWidth() < 450;
	}

	@NotNull
	private CheckBox createInhibitCheckBox() {
		// Below 360 pixels a shorter caption is used.
		return createCheckBox(inhibitDuplicateKey, Page.getCurrent().getBrowserWindowWidth() < 360 ?
				"No duplicates if threshold remains violated" : "No duplicates if threshold remains violated continuously");
	}

	@NotNull
	private EnumShortNameSelect<TimeUnit> createDurationSelect(ThresholdTimeField field) {
		return createEnumField(field.getUnitKey(), null, TimeUnit.class);
	}

	@NotNull
	private IntegerField createDurationField(ThresholdTimeField field) {
		return createIntegerField(field.getKey(), field.toString(), 3, "Please enter the " + StringUtil.decapitalize(field.toString()),
				field.getDescription());
	}

	@Override
	public String getDialogWidth() {
		return "50em";
	}

	/**
	 * Converts between the display name shown in the telemetry field and the identifier stored in
	 * the bean.
	 */
	private class TelemetryConverter implements Converter<String, PersistentTelemetryIdentifier> {
		// remembers the telemetry shown last, since the text field only displays its name
		private TelemetryType selectedType;

		@Override
		public Result<PersistentTelemetryIdentifier> convertToModel(String text, ValueContext context) {
			// The text is ignored because it only holds a display name. The result comes from the
			// type remembered by convertToPresentation, and a missing type makes the form invalid.
			if(selectedType == null) {
				return Result.error("Please choose a telemetry");
			} else {
				return Result.ok(selectedType.getTelemetryIdentifier());
			}
		}

		@Override
		public String convertToPresentation(PersistentTelemetryIdentifier identifier, ValueContext context) {
			Map<String, TelemetryType> telemetries = TorrenexApplication.getInstance().getTelemetryTypes();
			// An identifier whose combined id is not among the application's telemetry types gives
			// null and the placeholder text.
			selectedType = identifier != null ? telemetries.get(identifier.getCombinedId()) : null;
			// Side effect: every presentation conversion rebuilds the unit widgets for the new
			// type.
			updateUnitLabels(selectedType);
			return selectedType != null ? selectedType.getName() : "[Please choose]";
		}
	}

	private ValidationResult validateTelemetryIdentifier(PersistentTelemetryIdentifier identifier, ValueContext c) {
		// Null passes here because convertToModel already reports a missing telemetry.
		if(identifier == null) {
			return ValidationResult.ok();
		}
		// Builds the full threshold name from the identifier and the custom name, then checks it
		// against the other thresholds.
		String checkedName = ThresholdNames.buildName(identifier, customNameField.getCheckedString());
		if(isDuplicateName(checkedName, getBean())) {
			// Ticks the custom name checkbox so the user can enter a distinguishing name.
			customNameField.getCheckBox().setValue(true);
			return ValidationResult.create("A threshold with this name has already been defined. Please assign a different custom name.", ErrorLevel.CRITICAL); 
		}
		return ValidationResult.ok();
	}

	/**
	 * Widgets of one bound row, kept so they can be re-enabled, relabelled and read after
	 * creation.
	 */
	private static class ThresholdRow {
		public final IntegerField valueField;
		public final CheckBox enabledCheckBox;
		public final Label unitLabel;
		public final CaptionedSelect<Integer> unitSelect;

		private ThresholdRow(IntegerField valueField, CheckBox enabledCheckBox, Label unitLabel, CaptionedSelect<Integer> unitSelect) {
			this.valueField = valueField;
			this.enabledCheckBox = enabledCheckBox;
			this.unitLabel = unitLabel;
			this.unitSelect = unitSelect;
		}
	}
}
