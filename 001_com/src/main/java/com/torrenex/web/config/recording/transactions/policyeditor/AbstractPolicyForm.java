/*
 * Builds a wizard step that edits a transaction policy by binding form widgets to the policy's
 * getters and setters. createFields lays the form out top to bottom in a fixed order. First comes
 * one row per PolicyThreshold, then the split-tree option and the exception and logging checkboxes
 * that count as errors. After those come a subclass hook, a separator, and the sampling threshold,
 * frequency and unit. Each binding pairs a widget from the shared field factories with a
 * serializable getter and setter lambda, so edits flow straight into the bound policy. As a step
 * the form is never a branch point and never skipped.
 */
package com.torrenex.web.config.recording.transactions.policyeditor;

import com.welneria.framework.events.StringUtil;
import com.torrenex.agent.config.transactions.DurationType;
import com.torrenex.agent.config.transactions.FrequencyUnit;
import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.agent.config.transactions.SamplingThreshold;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.wizard.StepContent;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Page;
import com.vaadin.server.Setter;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPolicyForm<T extends Policy> extends AbstractEditForm<T> implements StepContent {

    /**
     * POLICIES is also the step title returned by getTitle; the other constants are the property
     * ids handed to the field factories.
     */
    public static final String POLICIES = "policies";

    public static final String CHECKED_EXCEPTION_AS_ERROR = "checkedExceptionAsError";

    public static final String RUNTIME_EXCEPTION_AS_ERROR = "runtimeExceptionAsError";

    public static final String ERROR_THROWABLE_AS_ERROR = "errorThrowableAsError";

    public static final String LOGGED_WARNING_AS_ERROR = "loggedWarningAsError";

    public static final String LOGGED_ERROR_AS_ERROR = "loggedErrorAsError";

    public static final String SPLIT_TREE = "splitTree";

    public static final String SAMPLING_THRESHOLD = "samplingThreshold";

    public static final String SAMPLE_FREQUENCY_UNIT = "sampleFrequencyUnit";

    public static final String SAMPLE_FREQUENCY = "sampleFrequency";

    /**
     * Left empty, so entering this step does no setup before the fields show.
     */
    @Override
    public void prepare() {

    }

    @Override
    protected void createFields() {

        // Rows follow the enum's declaration order; each pairs a threshold number with its
        // duration type, both read and written through accessors the constant supplies.
        for (PolicyThreshold policyThreshold : PolicyThreshold.values()) {
            startRow();
            bindField(thresholdField(policyThreshold.getPropertyId(), policyThreshold.toString()),
                    policyThreshold.getValueProvider(),
                    policyThreshold.getValueSetter(),
                    IntegerField.INTEGER_CONVERTER,
                    (Validator<Integer> & Serializable)(integer, context) -> {
                        if (integer != null && integer.intValue() < 0) {
                            return ValidationResult.error("Please enter a number greater than zero");
                        }
                        return ValidationResult.ok();
                    });
            // No converter is needed here because the selector already yields a DurationType.
            bindField(durationTypeSelector(policyThreshold), policyThreshold.getDurationProvider(), policyThreshold.getDurationSetter());
            endRow();
        }

        // The intersection cast makes each lambda Serializable, which the bound form needs if its
        // session state is serialized.
        bindField(splitTreeCheckBox(),
                (ValueProvider<T, Boolean> & Serializable)(policy) -> policy.isSplitTree(),
                (Setter<T, Boolean> & Serializable)(policy, value) -> policy.setSplitTree(value.booleanValue()));

        // Narrow browser windows get a plain label instead of a captioned section
        boolean narrow = Page.getCurrent().getBrowserWindowWidth() < 450;
        // Below 450 pixels a plain label replaces the captioned row and the checkboxes go straight
        // into the active layout, so the endRow further down is guarded by the same flag to keep
        // start and end paired. At 400 pixels wide you get the label; at 1024 you get the
        // captioned row.
        if (!narrow) {
            startRow("Transaction errors");
        } else {
            getActiveLayout().addComponent(new Label("Transaction errors:"));

        }
        bindField(errorThrowableCheckBox(),
                (ValueProvider<T, Boolean> & Serializable)(policy) -> policy.isErrorThrowableAsError(),
                (Setter<T, Boolean> & Serializable)(policy, value) -> policy.setErrorThrowableAsError(value.booleanValue()));
        bindField(runtimeExceptionCheckBox(),
                (ValueProvider<T, Boolean> & Serializable)(policy) -> policy.isRuntimeExceptionAsError(),
                (Setter<T, Boolean> & Serializable)(policy, value) -> policy.setRuntimeExceptionAsError(value.booleanValue()));
        bindField(checkedExceptionCheckBox(),
                (ValueProvider<T, Boolean> & Serializable)(policy) -> policy.isCheckedExceptionAsError(),
                (Setter<T, Boolean> & Serializable)(policy, value) -> policy.setCheckedExceptionAsError(value.booleanValue()));

        if (!narrow) {
            endRow();
        }

        // An empty caption starts a second row that holds the two logging options.
        startRow("");
        bindField(loggedErrorCheckBox(),
                (ValueProvider<T, Boolean> & Serializable)(policy) -> policy.isLoggedErrorAsError(),
                (Setter<T, Boolean> & Serializable)(policy, value) -> policy.setLoggedErrorAsError(value.booleanValue()));
        bindField(loggedWarningCheckBox(),
                (ValueProvider<T, Boolean> & Serializable)(policy) -> policy.isLoggedWarningAsError(),
                (Setter<T, Boolean> & Serializable)(policy, value) -> policy.setLoggedWarningAsError(value.booleanValue()));
        endRow();

        // Subclasses insert extra fields here, after the error options and before the sampling
        // section; the default adds nothing.
        addOptionalFields();

        addSeparator();

        bindField(samplingThresholdSelector(),
                (ValueProvider<T, SamplingThreshold> & Serializable)(policy) -> policy.getSamplingThreshold(),
                (Setter<T, SamplingThreshold> & Serializable)(policy, value) -> policy.setSamplingThreshold(value));

        startRow();

        // The converter turns the field's text into the Integer the policy stores, and the unit
        // selector shares the same row.
        bindField(sampleFrequencyField(),
                (ValueProvider<T, Integer> & Serializable)(policy) -> policy.getSampleFrequency(),
                (Setter<T, Integer> & Serializable)(policy, value) -> policy.setSampleFrequency(value.intValue()),
                IntegerField.INTEGER_CONVERTER);
        bindField(sampleFrequencyUnitSelector(),
                (ValueProvider<T, FrequencyUnit> & Serializable)(policy) -> policy.getSampleFrequencyUnit(),
                (Setter<T, FrequencyUnit> & Serializable)(policy, value) -> policy.setSampleFrequencyUnit(value));

        endRow();
    }

    private CheckBox splitTreeCheckBox() {
        return createCheckBox(SPLIT_TREE, "Split transaction tree for policy violations");
    }

    private CheckBox errorThrowableCheckBox() {
        return createCheckBox(ERROR_THROWABLE_AS_ERROR, "Error throwables");
    }

    private CheckBox runtimeExceptionCheckBox() {
        return createCheckBox(RUNTIME_EXCEPTION_AS_ERROR, "Runtime exceptions");
    }

    private CheckBox checkedExceptionCheckBox() {
        return createCheckBox(CHECKED_EXCEPTION_AS_ERROR, "Checked exceptions");
    }

    private CheckBox loggedErrorCheckBox() {
        return createCheckBox(LOGGED_ERROR_AS_ERROR, "Logged errors");
    }

    private CheckBox loggedWarningCheckBox() {
        return createCheckBox(LOGGED_WARNING_AS_ERROR, "Logged warnings");
    }

    private EnumShortNameSelect<SamplingThreshold> samplingThresholdSelector() {
        return createEnumField(SAMPLING_THRESHOLD, "Sampling for policy violations", SamplingThreshold.class);
    }

    private IntegerField sampleFrequencyField() {
        return createIntegerField(SAMPLE_FREQUENCY, "Periodic sampling every", 3, "Please enter a sampling frequency", "Defines the interval for samples that are taken regardless of policy violations");
    }

    private EnumShortNameSelect<FrequencyUnit> sampleFrequencyUnitSelector() {
        return createEnumField(SAMPLE_FREQUENCY_UNIT, null, FrequencyUnit.class);
    }

    /**
     * Hook called once from createFields; override it to add fields to the current layout.
     */
    protected void addOptionalFields() {

    }

    private IntegerField thresholdField(String propertyId, String caption) {
        // The caption is capitalized only for the label, while the messages use it as given. With
        // a caption of "slow", the label reads "Slow" and the prompt reads "Please enter a value
        // for slow".
        return createIntegerField(propertyId, StringUtil.capitalize(caption), 6, "Please enter a value for " + caption, "The threshold above which events are considered as \"" + caption + "\".");
    }

    @NotNull
    private EnumShortNameSelect<DurationType> durationTypeSelector(PolicyThreshold policyThreshold) {
        // Each threshold's duration uses its own property id and no caption, so it sits unlabeled
        // beside the threshold field.
        return createEnumField(policyThreshold.getDurationProperty(), null, DurationType.class);
    }

    @Override
    public boolean isBranchPoint() {
        // Always false, so the wizard moves straight on from this step.
        return false;
    }

    @Override
    public boolean isSkipped() {
        // Always false, so the wizard always shows this step.
        return false;
    }

    @Override
    public String getTitle() {
        return POLICIES;
    }

}
