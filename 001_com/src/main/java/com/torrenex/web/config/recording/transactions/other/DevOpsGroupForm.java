/*
 * Edits the group restriction of a DevOps annotated transaction definition: createFields builds
 * one checked text field and binds it to the definition's group getter and setter, and
 * buildExtraContent adds an HTML label explaining annotation groups after the base content.
 */
package com.torrenex.web.config.recording.transactions.other;

import com.torrenex.agent.config.base.CheckedString;
import com.torrenex.agent.config.transactions.DevOpsAnnotatedTransactionDef;
import com.torrenex.web.common.form.CheckedStringField;
import com.torrenex.web.config.recording.transactions.TransactionForm;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class DevOpsGroupForm extends TransactionForm<DevOpsAnnotatedTransactionDef> {

	/**
	 * Component id for the group field; createGroupField passes the same literal string instead of
	 * this constant.
	 */
	public static final String groupId = "group";
	
	private CheckedStringField groupField;
	
	/**
	 * Returns the group field; it is null until createFields has run.
	 */
	public CheckedStringField getGroupField() {
		return groupField;
	}

	@Override
	protected void createFields() {
		groupField = createGroupField();
		// The intersection casts make the method references Serializable while typing them as
		// ValueProvider and Setter.
		bindField(groupField,
				(ValueProvider<DevOpsAnnotatedTransactionDef, CheckedString>&Serializable)DevOpsAnnotatedTransactionDef::getGroup,
				(Setter<DevOpsAnnotatedTransactionDef, CheckedString>&Serializable)DevOpsAnnotatedTransactionDef::setGroup);
	}

	@NotNull
	private CheckedStringField createGroupField() {
		return createSelectField(
			"group",
			"Restrict to group name", 
			"Please enter a fully qualified group name"
		);
	}
	
	@Override
	protected void buildExtraContent(VerticalLayout layout) {
		// The base content is built first, so the explanation label is appended after it.
		super.buildExtraContent(layout);
		Label label = new Label("The torrenex DevOps transaction annotations like \"MethodTransaction\" or \"ClassTransaction\" have a <b>group</b> parameter that can be set for each annotation.<br><br>In this way you can create different transaction categories for which policies can be set with a single configuration entry.", ContentMode.HTML);
		label.setWidthFull();
		layout.addComponent(label);
	}
	
}
