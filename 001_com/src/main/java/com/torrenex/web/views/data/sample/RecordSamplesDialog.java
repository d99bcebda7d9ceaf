/*
 * Wizard-step dialog that asks how many more samples to record for the selected transaction.
 * createContentField makes a new RequestSamplesDetails and a CountForm that binds its count field
 * to it, limited to 1 to 99. After the input is valid, onValidated passes the count to the
 * MethodSamplingView. open shows a filtering warning only when that view has an event type set.
 */
package com.torrenex.web.views.data.sample;

import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.AbstractFieldWizardStep;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.WizardStep2;
import com.torrenex.web.common.widgets.WarningLabel;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.shared.ui.ContentMode;

public class RecordSamplesDialog extends AbstractFieldWizardStep {

	/**
	 * Inner class so it can read the enclosing dialog's details field, which is its bound bean.
	 */
	private class CountForm extends AbstractForm<RequestSamplesDetails, WizardStep2> {

		public static final String COUNT = "count";
		private WarningLabel countNote;

		private CountForm(WizardStep2 step) {
			super(step);
		}

		public WarningLabel getCountNote() {
			return countNote;
		}

		protected RequestSamplesDetails getDetails() {
			return details;
		}

		@Override
		protected void createFields() {
			// Made hidden or visible later by the dialog's open method; it is not changed here.
			countNote = new WarningLabel(
					"<b>Warning:</b> the selected policy type may filter out newly recorded samples."
							+ " Set the policy type to \"All types\" to make sure that the new samples are shown.",
					ContentMode.HTML);
			// Values outside 1 to 99 fail validation with the given message, so onValidated never
			// receives them.
			bindField(createCountField(), RequestSamplesDetails::getCount, RequestSamplesDetails::setCount,
					IntegerField.INTEGER_CONVERTER,
					new IntegerRangeValidator("Please enter a number between 1 and 99", 1, 99));
			addComponent(countNote);
		}

		private IntegerField createCountField() {
			return createIntegerField(
					COUNT,
					"Number of samples to be recorded",
					2,
					"Please enter a sample count",
					null);
		}

		@Override
		protected RequestSamplesDetails getBean() {
			return getDetails();
		}
	}

	/**
	 * Replaced on each createContentField call; onValidated reads the count from whichever
	 * instance the form was built against.
	 */
	private RequestSamplesDetails details;
	private MethodSamplingView config;
	private CountForm form;

	public RecordSamplesDialog(MethodSamplingView config) {
		this.config = config;
		initWindow();
	}

	@Override
	protected void onValidated() {
		super.onValidated();
		// The super call runs first, then the validated count (for example 5) is passed to
		// recordSamples.
		config.recordSamples(details.getCount());
	}

	@Override
	protected AbstractForm<?, ?> createContentField() {
		details = new RequestSamplesDetails();
		form = new CountForm(this);
		return form;
	}

	@Override
	protected String getTitle() {
		return "Record More Samples";
	}

	@Override
	protected DialogHeader getHeader() {
		return new DialogHeader("record_data.svg", "Record more samples",
				"torrenex will record more samples for the selected transaction as they become available.");
	}

	@Override
	protected String getDefaultWidth() {
		return "40em";
	}

	@Override
	public void open() {
		// Reads form, so createContentField must have run before open. The note is shown only when
		// the view reports a non-null event type.
		form.getCountNote().setVisible(config.getEventType() != null);
		super.open();
	}
}
