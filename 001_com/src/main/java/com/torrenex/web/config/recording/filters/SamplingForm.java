/*
 * Edits the method sampling options of a recording group, as a dialog form and as a wizard step.
 * createFields binds a cross-VM checkbox, a minimum overdue duration in seconds and a sampling
 * mode radio group to the edited bean, then builds two selectors over that same bean.
 * buildExtraContent adds an expanding container, and each mode change swaps the matching selector
 * into it. refresh reloads both selectors, so it relies on createFields having run first.
 */
package com.torrenex.web.config.recording.filters;

import com.torrenex.agent.config.recording.SamplingMode;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.widgets.AttachingContainer;
import com.torrenex.web.common.wizard.StepContent;
import com.torrenex.web.config.recording.GroupSettingsForm;
import com.vaadin.data.HasValue;
import com.vaadin.server.Page;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class SamplingForm extends AbstractEditForm<SamplingOptions> implements StepContent
{
	public static final String title = "Method Sampling";

	public static final String samplingOptionsKey = "samplingOptions";

	public static final String overdueMinimumSamplingSecondsId = "overdueMinimumSamplingSeconds";
	public static final String crossVmSamplingId = "crossVmSampling";
	public static final String samplingModeId = "samplingMode";

	private RadioButtonGroup<SamplingMode> samplingModeGroup;

	/**
	 * Shown only for EXCLUSIVE mode; sharedForm is shown for every other mode, including no
	 * selection.
	 */
	private FilterEntrySelector exclusiveForm;
	private PackageSelector sharedForm;
	private GroupSettingsForm recordingContext;
	private AttachingContainer contentPanel;

	public SamplingForm(GroupSettingsForm recordingContext)
	{
		this.recordingContext = recordingContext;
	}

	@Override
	protected boolean isFullHeight()
	{
		return true;
	}

	@Override
	protected void createFields()
	{
		restartFormSection();
		bindField(createCrossVmCheckBox(), SamplingOptions::isCrossVmSampling, SamplingOptions::setCrossVmSampling);
		restartFormSection();
		startRow();
		// The converter maps between the field's text and the bean's integer seconds, with the
		// unit label on the same row.
		bindField(createOverdueField(), SamplingOptions::getOverdueMinimumSamplingSeconds, SamplingOptions::setOverdueMinimumSamplingSeconds, IntegerField.INTEGER_CONVERTER);
		addComponent(new Label("seconds"));
		endRow();
		// Keeping the group in a field lets updateContent read the current mode later.
		bindField(samplingModeGroup = createSamplingModeField(), SamplingOptions::getSamplingMode, SamplingOptions::setSamplingMode);
		// Both selectors are built once over the edited object and swapped in and out, so
		// switching modes keeps each one's state. They exist before refresh reloads them.
		exclusiveForm = new FilterEntrySelector(getBean(), null, false);
		sharedForm = new PackageSelector(getBean(), null, false);
	}

	@NotNull
	private IntegerField createOverdueField()
	{
		// shorter caption on narrow screens
		boolean narrow = Page.getCurrent().getBrowserWindowWidth() < 380;
		// A browser window narrower than 380 pixels gets the short caption, so a 360-pixel phone
		// shows "Minimum for overdue transactions".
		return createIntegerField(overdueMinimumSamplingSecondsId, narrow ? "Minimum for overdue transactions" : "Minimum sampling duration for overdue transactions", 4, "Enter a sampling duration", null);
	}

	@NotNull
	private CheckBox createCrossVmCheckBox()
	{
		return createCheckBox(crossVmSamplingId, "Enable cross-VM sampling");
	}

	private RadioButtonGroup<SamplingMode> createSamplingModeField()
	{
		// Offers every SamplingMode value in declaration order; narrow windows caption each by its
		// short name.
		RadioButtonGroup<SamplingMode> group = new RadioButtonGroup<SamplingMode>(null, Arrays.asList(SamplingMode.values()));
		boolean narrow = Page.getCurrent().getBrowserWindowWidth() < 380;
		if (narrow)
			group.setItemCaptionGenerator((ItemCaptionGenerator<SamplingMode> & Serializable) samplingMode -> samplingMode.getShortName());
		group.setId(samplingModeId);
		// The intersection cast makes the lambda serializable, so the listener can be stored with
		// the component.
		group.addValueChangeListener((HasValue.ValueChangeListener<SamplingMode> & Serializable) this::onValueChange);
		return group;
	}

	private void onValueChange(HasValue.ValueChangeEvent<SamplingMode> event)
	{
		updateContent();
	}

	private void updateContent()
	{
		// A mode change that arrives before buildExtraContent has created the panel is ignored,
		// and buildExtraContent then shows the selector for the current mode.
		if (contentPanel != null)
		{
			SamplingMode selectedMode = samplingModeGroup.getValue();
			contentPanel.setContent(selectedMode == SamplingMode.EXCLUSIVE ? exclusiveForm : sharedForm);
		}
	}

	@Override
	protected void buildExtraContent(VerticalLayout layout)
	{
		super.buildExtraContent(layout);
		contentPanel = new AttachingContainer();
		layout.addComponent(contentPanel);
		// Ratio 1.0 gives the selector panel all remaining height, in line with isFullHeight
		// returning true.
		layout.setExpandRatio(contentPanel, 1.0f);
		
		updateContent();
	}

	@Override
	public String getDialogWidth()
	{
		return "50em";
	}

	@Override
	public void refresh()
	{
		super.refresh();
		// The selectors hold their own state, so they reload from the bean after the bound fields
		// are refreshed.
		exclusiveForm.reload();
		sharedForm.reload();
	}

	@Override
	public void prepare()
	{
		// nothing to do
	}

	@Override
	public boolean isBranchPoint()
	{
		return false;
	}

	@Override
	public boolean isSkipped()
	{
		GroupConfig parentConfig = recordingContext.getHost().getBean();
		// A root group is never skipped; a child group skips this step only when its sampling
		// options are inherited.
		return !parentConfig.isRoot() && recordingContext.isInheritedSetting(samplingOptionsKey);
	}

	@Override
	public String getTitle()
	{
		return samplingOptionsKey;
	}
}
