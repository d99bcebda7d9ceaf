/*
 * Extends the declaring-class form with a method name and a bytecode signature field, both bound
 * to the POJO transaction definition. A MethodsPanel created as the class chooser calls back
 * onMethodSelected, which copies the chosen class, method name and descriptor into the fields. The
 * parent interception target form decides whether validate checks anything: only the METHOD target
 * runs the inherited checks.
 */
package com.torrenex.web.config.recording.transactions.other;

import com.torrenex.agent.result.AttributeValue;
import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.agent.config.transactions.PojoTransactionDef.InterceptionTarget;
import com.torrenex.web.common.widgets.WideLabel;
import com.torrenex.web.config.recording.classchooser.ClassChooserSupport;
import com.torrenex.web.config.recording.methods.MethodsPanel;
import com.torrenex.web.config.recording.methods.MethodsPanel.MethodSelectListener;
import com.torrenex.web.config.recording.transactions.TransactionForm;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.TextField;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class MethodSelectionForm extends DeclaringClassField implements MethodSelectListener {

	public static final String methodNameId = "methodName";
	public static final String methodSignatureId = "methodSignature";
	
	private InterceptionTargetForm parentForm;
	
	private TextField methodNameField;
	private TextField methodSignatureField;
	
	public MethodSelectionForm(InterceptionTargetForm parentForm) {
		this.parentForm = parentForm;
	}

	@Override
	protected ClassChooserSupport createClassChooser() {
		// Passes this form as the MethodSelectListener, so picking a method in the panel lands in
		// onMethodSelected.
		return new MethodsPanel(null, this);
	}

	@Override
	protected void createFields() {
		// The inherited fields are set up first; the name validator below reads getClassNameField.
		super.createFields();
		methodNameField = createMethodNameField();
		bindField(methodNameField,
			(ValueProvider<PojoTransactionDef, String>&Serializable)PojoTransactionDef::getMethodName, 
			(Setter<PojoTransactionDef, String>&Serializable)PojoTransactionDef::setMethodName
		);
		methodSignatureField = createMethodSignatureField();
		bindField(methodSignatureField,
			(ValueProvider<PojoTransactionDef, String>&Serializable)PojoTransactionDef::getMethodSignature, 
			(Setter<PojoTransactionDef, String>&Serializable)PojoTransactionDef::setMethodSignature
		);
		addComponent(new WideLabel("When editing directly, please note that the signature of the selected method is in bytecode format.",ContentMode.HTML));
		addSpacer();
	}
	
	@NotNull
	private TextField createMethodSignatureField() {
		return createTextField(
			methodSignatureId, 
			"Method signature", 
			"Please enter a method signature"
		);
	}
	
	@NotNull
	private TextField createMethodNameField() {
		return createTextField(
			methodNameId,
			"Method name", 
			"Please enter a method name", 
			new NameValidator(name -> PojoTransactionDef.getDefaultName(getClassNameField().getValue(), name))
		);
	}
	
	@Override
	protected String getChooseCaption() {
		return "Choose Method";
	}
	
	// only checked when the parent form targets a method
	@Override
	public boolean validate() {
		// A null target also differs from METHOD, so this returns true without checks until a
		// target is chosen.
		return parentForm.getInterceptionTargetGroup().getValue()!=InterceptionTarget.METHOD || super.validate();
	}
	
	@Override
	public void onMethodSelected(AttributeValue attributeValue) {
		getClassNameField().setValue(attributeValue.getClassName());
		methodNameField.setValue(attributeValue.getMethodName());
		// The descriptor is stored as the signature, which is why the label warns that signatures
		// are in bytecode format.
		methodSignatureField.setValue(attributeValue.getDescriptor());
	}

}
