/*
 * Edits the options step of a recording settings wizard: the retransformation type, periodic heap
 * snapshots with their hour interval, and below them a ProbePanel for recorded probes. Base fields
 * are bound to the RecordingOptions bean through AbstractEditForm, while the probe panel writes
 * into the same bean itself. Validation and saving run the bound fields first, then the probe
 * panel; the step is skipped for the root group or when the parent marks these options as
 * inherited.
 */
package com.torrenex.web.config.recording.http;

import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.agent.config.recording.RetransformationType;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.wizard.StepContent;
import com.torrenex.web.config.recording.GroupSettingsForm;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import org.jetbrains.annotations.NotNull;

public class RecordingForm extends AbstractEditForm<RecordingOptions>implements StepContent {

	public static final String TITLE = "Options";

	public static final String OPTIONS_ID = "recordingOptions";

	public final static String RETRANSFORMATION_TYPE_ID = "retransformationType";
	public final static String RECORD_HEAP_ID = "recordHeap";
	public final static String HEAP_HOURS_ID = "heapHours";

	private GroupSettingsForm parent;

	private ProbePanel probePanel;

	private CheckBox recordHeapBox;

	private IntegerField heapHoursField;

	public RecordingForm(GroupSettingsForm parent) {
		this.parent = parent;
	}

	@Override
	protected void createFields() {
		final EnumShortNameSelect<RetransformationType> typeField = createRetransformationField();
		bindField(typeField, (RecordingOptions h) -> h.getRetransformationType(), (h, t) -> h.setRetransformationType(t));
		typeField.setShortNameThreshold(450);

		startRow();

		recordHeapBox = createRecordHeapField();
		bindField(recordHeapBox, (RecordingOptions h) -> h.isRecordHeap(), (h, t) -> h.setRecordHeap(t));

		addComponent(new Label("every "));
		heapHoursField = createHeapHoursField();
		// The range validator rejects anything below 1, so 0 or a negative count fails with this
		// message while 24 passes.
		bindField(heapHoursField, (RecordingOptions h) -> h.getHeapHours(), (h, t) -> h.setHeapHours(t), IntegerField.INTEGER_CONVERTER,
		        new IntegerRangeValidator("The period must be greater than zero", 1, Integer.MAX_VALUE));
		addComponent(new Label(" hours"));

		endRow();
	}

	@Override
	protected void refresh() {
		super.refresh();
		// Runs after the base refresh loads the bean, so the hours field visibility follows the
		// loaded record-heap flag and not only later clicks.
		updateHeapHoursState();
	}

	@NotNull
	private EnumShortNameSelect<RetransformationType> createRetransformationField() {
		return createEnumField(RETRANSFORMATION_TYPE_ID, "Retransformation type", RetransformationType.class);
	}

	private CheckBox createRecordHeapField() {
		// The listener hides the hours field whenever snapshots are turned off.
		CheckBox heapField = createCheckBox(RECORD_HEAP_ID, "Record periodic heap snapshots", e -> updateHeapHoursState());
		heapField.setDescription("If periodic heap snapshots are disabled, the memory views will only show manually taken snapshots", ContentMode.HTML);
		return heapField;
	}

	private void updateHeapHoursState() {
		setFieldVisible(heapHoursField, recordHeapBox.getValue());
	}

	private IntegerField createHeapHoursField() {
		return createIntegerField(HEAP_HOURS_ID, null, 3, "Enter the number of hours for the period",
		        "Every number of hours as configured here, a heap snapshot is recorded for the memory view.");
	}

	@Override
	public boolean needsPanel() {
		return true;
	}

	@Override
	public void prepare() {
	}

	@Override
	public boolean isBranchPoint() {
		return false;
	}

	@Override
	protected boolean isFullHeight() {
		return true;
	}

	@Override
	protected void buildExtraContent(VerticalLayout layout) {
		super.buildExtraContent(layout);
		// Built here rather than in createFields because it reads the item being edited from the
		// host, which must be a SelectionHost holding RecordingOptions.
		probePanel = new ProbePanel(getHost().getBean());

		layout.addComponent(probePanel);
		layout.setExpandRatio(probePanel, 1);
	}

	@Override
	public boolean validate() {
		// With &&, the probe panel is checked only when the bound fields are valid.
		return super.validate() && probePanel.isValid();
	}

	@Override
	public boolean save() {
		// Probe configs are written even when the base save returns false, and the result reports
		// only the base save.
		boolean saved = super.save();
		probePanel.saveProbeConfigs();
		return saved;
	}

	@Override
	public boolean isSkipped() {
		// Either condition skips the step: a root group, or settings the parent reports as
		// inherited under OPTIONS_ID.
		return parent.getHost().getBean().isRoot() || parent.isInheritedSetting(OPTIONS_ID);
	}

	@Override
	public String getTitle() {
		return OPTIONS_ID;
	}
}
