/*
 * Extends the declaring-class form with a method selection mode and an include-static-methods
 * check box, both bound to the POJO transaction definition. The parent form's intercept-subclasses
 * box drives refresh: without subclass interception the mode is pinned to IMPLEMENTING_PUBLIC and
 * its group disabled. The static box's enabled state follows the mode group and is recomputed on
 * refresh and on every mode change. Class names pass a name validator before the inherited
 * class-name check.
 */
package com.torrenex.web.config.recording.transactions.other;

import com.torrenex.agent.config.transactions.PojoTransactionDef;
import com.torrenex.agent.config.transactions.PojoTransactionDef.InterceptionTarget;
import com.torrenex.agent.config.transactions.PojoTransactionDef.MethodInterceptionMode;
import com.torrenex.web.config.recording.transactions.TransactionForm;
import com.vaadin.data.HasValue.ValueChangeEvent;
import com.vaadin.data.HasValue.ValueChangeListener;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.ValueContext;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.RadioButtonGroup;

import java.io.Serializable;
import java.util.Arrays;

public class PojoMethodInterceptionForm extends DeclaringClassField {

	public static final String staticMethodsId = "staticMethods";
	public static final String methodInterceptionModeId = "methodInterceptionMode";
	
	private InterceptionTargetForm parentForm;

	private RadioButtonGroup<MethodInterceptionMode> methodInterceptionModeGroup;
	
	private CheckBox staticMethodsBox;
	
	public PojoMethodInterceptionForm(InterceptionTargetForm parentForm) {
		this.parentForm = parentForm;
	}
	
	@Override
	protected void createFields() {
		super.createFields();
		// Separates the inherited class fields from the method selection controls.
		addSpacer();
		methodInterceptionModeGroup = createMethodInterceptionModeGroup();
		bindField(methodInterceptionModeGroup,
				(ValueProvider<PojoTransactionDef, MethodInterceptionMode>&Serializable)PojoTransactionDef::getMethodInterceptionMode, 
				(Setter<PojoTransactionDef, MethodInterceptionMode>&Serializable)PojoTransactionDef::setMethodInterceptionMode
		);
		staticMethodsBox = createStaticMethodsBox();
		bindField(staticMethodsBox,
				(ValueProvider<PojoTransactionDef, Boolean>&Serializable)PojoTransactionDef::isStaticMethods, 
				(Setter<PojoTransactionDef, Boolean>&Serializable)PojoTransactionDef::setStaticMethods
		);
	}
	
	private RadioButtonGroup<MethodInterceptionMode> createMethodInterceptionModeGroup() {
		RadioButtonGroup<MethodInterceptionMode> group = new RadioButtonGroup<>("Method selection", Arrays.asList(MethodInterceptionMode.values()));
		group.setId(methodInterceptionModeId);
		// Each mode change recomputes the static methods box, so it stays in step with the mode
		// outside refresh too.
		group.addValueChangeListener((ValueChangeListener<MethodInterceptionMode>&Serializable)this::onInterceptionModeChanged);
		Label label = new Label("If you select a marker interface or an abstract base class, select \"All public methods of implementing or derived classes\".", ContentMode.HTML);
		label.setWidthFull();
		// The hint label is attached to the group through addAssociated rather than added on its
		// own.
		addAssociated(group, label);
		return group;
	}

	private CheckBox createStaticMethodsBox() {
		return createCheckBox(staticMethodsId, "Include static methods");
	}
	
	private void onInterceptionModeChanged(ValueChangeEvent<MethodInterceptionMode> evt) {
		updateStaticMethodsEnabled();
	}

	// static methods are only offered unless the mode covers public methods of implementing classes
	private void updateStaticMethodsEnabled() {
		// Worked cases: group disabled gives true; enabled with IMPLEMENTING_PUBLIC gives false;
		// enabled with any other mode or no value gives true.
		setFieldEnabled(staticMethodsBox, !methodInterceptionModeGroup.isEnabled() || methodInterceptionModeGroup.getValue()!=MethodInterceptionMode.IMPLEMENTING_PUBLIC);
	}

	@Override
	protected ValidationResult validateClassName(String className, ValueContext context) {
		// The class name is checked with no method name, as getDefaultName(name, null); an error
		// here is returned without running the inherited check.
		ValidationResult result = new NameValidator(name -> PojoTransactionDef.getDefaultName(name, null)).apply(className, context);
		if(result.isError()) {
			return result;
		}
		return super.validateClassName(className, context);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		boolean interceptSubclasses = parentForm.getInterceptSubclassesBox().getValue();
		setFieldEnabled(methodInterceptionModeGroup, interceptSubclasses);
		if(!interceptSubclasses) {
			// Without subclass interception the mode is pinned to IMPLEMENTING_PUBLIC; if that
			// changes the value, the change listener recomputes the static box as well.
			methodInterceptionModeGroup.setValue(MethodInterceptionMode.IMPLEMENTING_PUBLIC);
		}
		// Called explicitly because setValue fires no change event when the mode already equals
		// IMPLEMENTING_PUBLIC, or when subclass interception is on and nothing is set.
		updateStaticMethodsEnabled();
	}

	// only checked when the parent form targets a class
	@Override
	public boolean validate() {
		// A null target also differs from CLASS, so the inherited checks are skipped until a
		// target is chosen.
		return parentForm.getInterceptionTargetGroup().getValue()!=InterceptionTarget.CLASS || super.validate();
	}

	
}
