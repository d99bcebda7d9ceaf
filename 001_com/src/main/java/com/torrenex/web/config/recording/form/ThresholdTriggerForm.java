/*
 * Builds the editor for a ThresholdTrigger. Its one extra field is a read-only text box showing
 * the chosen threshold, with a "Choose" button beside it. The button lists the thresholds from the
 * selector's Thresholds tab in a dialog, and the pick is pushed into the field by reading a
 * temporary trigger through the saved binding. The binding's converter keeps the last identifier
 * it displayed and hands that back on write, so the field's text is never parsed. Writing with no
 * threshold chosen fails with "Please choose a threshold". createFields must run before the button
 * is clicked, because chooseThreshold uses the binding it stores.
 */
package com.torrenex.web.config.recording.form;

import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.web.common.widgets.ListenedButton;
import com.torrenex.web.config.common.thresholds.ThresholdNames;
import com.torrenex.web.config.common.thresholds.ThresholdSelectionDialog;
import com.vaadin.data.Binder;
import com.vaadin.data.Converter;
import com.vaadin.data.HasValue;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.Collection;
import java.util.stream.Collectors;

public class ThresholdTriggerForm extends DataTriggerForm<ThresholdTrigger>{
	public final static String THRESHOLD_IDENTIFIER_KEY = "thresholdIdentifier";
	
	/**
	 * Kept so chooseThreshold can refresh the field; it is null until createFields runs.
	 */
	private Binder.Binding<ThresholdTrigger, ThresholdIdentifier> binding;
	
	@Override
	protected void createFields() {
		binding = bindField(createThresholdField(), (ValueProvider<ThresholdTrigger, ThresholdIdentifier> & Serializable)p->p.getThresholdIdentifier(), 
			(Setter<ThresholdTrigger, ThresholdIdentifier> & Serializable)(p,v)->p.setThresholdIdentifier(v), new ThresholdIdentifierConverter());
		super.createFields();
	}

	private TextField createThresholdField() {
		TextField thresholdField = createTextField(THRESHOLD_IDENTIFIER_KEY, "Threshold", null);
		// Read-only, so the only way to change the value is the Choose button.
		thresholdField.setReadOnly(true);
		addAssociated(thresholdField, new ListenedButton("Choose", (Button.ClickListener&Serializable)e->chooseThreshold()));
		return thresholdField;
	}
	
	private void chooseThreshold() {
		// the thresholds step's list, which holds thresholds not yet written into the group config
		Collection<ThresholdIdentifier> thresholds = getSelector().getThresholdsTab().getThresholds().stream().map(Threshold::getThresholdIdentifier).collect(Collectors.toList());
		// With an empty list, only a warning is shown and no dialog opens.
		if (thresholds.size()==0){
			Notification.show("No thresholds have been defined.",
				"You can define thresholds on the \"Thresholds\" step of the group configuration.", Notification.Type.WARNING_MESSAGE);
		}
		else{
			new ThresholdSelectionDialog(thresholds, chosenThresholds->{
				// Only the first chosen entry is used; an empty choice leaves the field unchanged.
				if (chosenThresholds.size()>0){
					// The dialog was filled with ThresholdIdentifier values, which is what this
					// cast relies on.
					ThresholdIdentifier chosenThreshold = (ThresholdIdentifier) chosenThresholds.get(0).getMemento();
					// the read-only field is updated by reading a temporary trigger through the binding
					ThresholdTrigger dummy = new ThresholdTrigger();
					dummy.setThresholdIdentifier(chosenThreshold);
					binding.read(dummy);
				}
			}).open();			
		}
	}
	
	/**
	 * Holds the last identifier shown, which makes the read-only text field round-trip a
	 * ThresholdIdentifier.
	 */
	private static class ThresholdIdentifierConverter implements Converter<String, ThresholdIdentifier>{
		private ThresholdIdentifier identifier;

		@Override
		public Result<ThresholdIdentifier> convertToModel(String value, ValueContext context) {
			// The text in value is ignored; the result depends only on what was last presented.
			if (identifier!=null){
				return Result.ok(identifier);
			}
			else{
				return Result.error("Please choose a threshold");
			}
		}

		@Override
		public String convertToPresentation(ThresholdIdentifier value, ValueContext context) {
			// Displaying a value also records it as the value to write back. For example, showing
			// null sets the text to "[Please choose]", and the next write fails with the error
			// above.
			identifier = value;
			return this.identifier!=null? ThresholdNames.format(identifier):"[Please choose]";
		}
	}
}
