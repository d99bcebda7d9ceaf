/*
 * Edits how a POJO transaction definition picks its interception point. A radio group over every
 * InterceptionTarget value and an intercept-subclasses check box are each bound to the matching
 * getter and setter, and an explanatory label follows them. Both controls are exposed by getters
 * so the method and class forms can read the chosen target for validation and the check box for
 * enabling their own fields.
 */
package com.torrenex.web.config.recording.transactions.other;

import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.agent.config.transactions.PojoTransactionDef.InterceptionTarget;
import com.torrenex.web.config.recording.transactions.TransactionForm;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.RadioButtonGroup;

import java.io.Serializable;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class InterceptionTargetForm extends TransactionForm<PojoTransactionDef> {

	public static final String interceptionTargetId = "interceptionTarget";
	public static final String interceptSubclassesId = "interceptSubclasses";
	
	private CheckBox interceptSubclassesBox;
	private RadioButtonGroup<InterceptionTarget> interceptionTargetGroup;
	
	/**
	 * Returns null until createFields has run.
	 */
	public CheckBox getInterceptSubclassesBox() {
		return interceptSubclassesBox;
	}
	
	/**
	 * Read by MethodSelectionForm and PojoMethodInterceptionForm, whose validate methods run their
	 * checks only for their own target.
	 */
	public RadioButtonGroup<InterceptionTarget> getInterceptionTargetGroup() {
		return interceptionTargetGroup;
	}

	@Override
	protected void createFields() {
		interceptionTargetGroup = createInterceptionTargetGroup();
		bindField(interceptionTargetGroup,
			(ValueProvider<PojoTransactionDef, InterceptionTarget>&Serializable)PojoTransactionDef::getInterceptionTarget, 
			(Setter<PojoTransactionDef, InterceptionTarget>&Serializable)PojoTransactionDef::setInterceptionTarget
		);
		interceptSubclassesBox = createInterceptSubclassesBox();
		bindField(interceptSubclassesBox,
				(ValueProvider<PojoTransactionDef, Boolean>&Serializable)PojoTransactionDef::isInterceptSubclasses, 
				(Setter<PojoTransactionDef, Boolean>&Serializable)PojoTransactionDef::setInterceptSubclasses
		);
		// Added after both bound fields are created, so it follows the check box it describes.
		Label label = new Label("If subclasses are intercepted, derived classes will be instrumented, otherwise only calls into the selected class can start the transaction.", ContentMode.HTML);
		label.setWidthFull();
		addComponent(label);
	}

	@NotNull
	private CheckBox createInterceptSubclassesBox() {
		return createCheckBox(interceptSubclassesId, "Intercept subclasses");
	}

	private RadioButtonGroup<InterceptionTarget> createInterceptionTargetGroup() {
		// Options come from InterceptionTarget.values(), so a new enum constant appears as a radio
		// choice with no change here.
		RadioButtonGroup<InterceptionTarget> group = new RadioButtonGroup<>("Interception type", Arrays.asList(InterceptionTarget.values()));
		group.setId(interceptionTargetId);
		return group;
	}

	/**
	 * Reports true regardless of any field value.
	 */
	public boolean isAlwaysVisible() {
		return true;
	}
	
}
