/*
 * Builds the editor for a PolicyTrigger on top of DataTriggerForm. It adds one checkbox per
 * PolicyEventField under the "Policy types:" label, then indents a transaction-name filter field
 * and a comparison-type select, and adds the inherited fields last. Each widget is bound with
 * bindField to a getter and setter lambda, cast to Serializable. The key constants name the
 * fields, and PolicyEventField uses five of them, so changing a key changes its checkbox's name
 * too.
 */
package com.torrenex.web.config.recording.form;

import com.torrenex.agent.config.transactions.ComparisonType;
import com.torrenex.data.config.triggers.PolicyTrigger;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.vaadin.data.HasValue;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TextField;

import java.io.Serializable;

public class PolicyTriggerForm extends DataTriggerForm<PolicyTrigger>{
	public static final String NORMAL_KEY = "normal";
	public static final String SLOW_KEY = "slow";
	public static final String VERY_SLOW_KEY = "verySlow";
	public static final String OVERDUE_KEY = "overdue";
	public static final String ERROR_KEY = "error";
	public static final String FILTER_KEY = "filter";
	public static final String COMPARISON_TYPE_KEY = "comparisonType";

	@Override
	protected void createFields() {
		runAdaptive(380, "Policy types:", ()->{
			// values() gives declaration order, so the boxes appear as NORMAL, SLOW, VERY_SLOW,
			// OVERDUE, ERROR; reordering the enum reorders the form.
			for (PolicyEventField type: PolicyEventField.values()){
				bindField(createCheckBox(type), type.getValueProvider(), type.getSetter());				
			}			
		});
		// The filter and comparison type sit indented under the checkbox group. super.createFields
		// runs last, so the common fields come after them.
		toggleIndent();
		bindField(createFilterField(), (ValueProvider<PolicyTrigger, String> & Serializable)p->p.getFilter(), 
			(Setter<PolicyTrigger, String> & Serializable)(p,v)->p.setFilter(v));
		bindField(createComparisonTypeField(), (ValueProvider<PolicyTrigger, ComparisonType> & Serializable)p->p.getComparisonType(),
				(Setter<PolicyTrigger, ComparisonType> & Serializable)(p,v)->p.setComparisonType(v));
		// The second toggle closes the indented block opened above, so the inherited fields are
		// not indented.
		toggleIndent();
		super.createFields();
	}
	
	private CheckBox createCheckBox(PolicyEventField type) {
		// The field name is the enum's key and the caption is the event type's text.
		return createCheckBox(type.getKey(), type.getEventType().toString());
	}

	private EnumShortNameSelect<ComparisonType> createComparisonTypeField() {
		// A null caption is passed, so the select has no label of its own.
		return createEnumField(COMPARISON_TYPE_KEY, null, ComparisonType.class);
	}
	
	private TextField createFilterField() {
		TextField filterField = createTextField(FILTER_KEY, "Filter", "Please enter a transaction name pattern");
		// The description is set with ContentMode.HTML, so any markup in the text is rendered as
		// HTML.
		filterField.setDescription("With a filter you can restrict the transaction names to which the policy trigger reacts to", ContentMode.HTML);
		return filterField;
	}
}
