/*
 * Provides a transaction form whose text field takes a class name, either typed and checked
 * against a Java-identifier pattern or filled in from a class chooser. Subclasses supply the
 * property name, a getter and a setter on the edited definition, and createFields uses them to
 * build the field and bind it. The chooser calls back selectionPerformed on this form, which
 * writes the chosen hierarchy paths into the same field.
 */
package com.torrenex.web.config.recording.transactions.other;

import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;
import com.torrenex.web.config.recording.classchooser.BrowseMode;
import com.torrenex.web.config.recording.classchooser.ChooserMode;
import com.torrenex.web.config.recording.classchooser.ClassChooserSupport;
import com.torrenex.web.config.recording.transactions.TransactionForm;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.ValueContext;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.TextField;

import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public abstract class ClassSelectionForm<T extends TransactionDef> extends TransactionForm<T> implements SelectionListener2 {
	// Either a single "*" or a fully qualified Java class name
	private static final Pattern CLASS_NAME_PATTERN = Pattern.compile(
	"^(\\*)|([\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*(\\.[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*)*)?$");
	/**
	 * Runs during construction, before any subclass fields are set, so an override of
	 * createClassChooser must not rely on them; this form is passed in as the selection listener.
	 */
	private ClassChooserSupport classChooser = createClassChooser();
	private TextField classNameField;

	protected ClassSelectionForm() {
	}

	protected TextField getClassNameField() {
		return classNameField;
	}
	protected abstract ValueProvider<T, String> createValueProvider();
	protected abstract Setter<T, String> createSetter();
	protected abstract String getPropertyName();
	protected ClassChooserSupport createClassChooser() {
		return new ClassChooserSupport(ChooserMode.TRANSACTION_CLASSES, null, this);
	}
	@Override
	protected void createFields() {
		// classNameField stays null until createFields runs; getClassNameField and
		// selectionPerformed depend on it being set.
		classNameField = createClassNameField();
		bindField(classNameField, createValueProvider(), createSetter());
	}

	protected TextField createClassNameField() {
		TextField b = createTextField(getPropertyName(), getClassNameCaption(), "Please enter a class name", 
				(String input, ValueContext context) -> validateClassName(input, context));
		// Attaches a choose button to the field, offering the BROWSE_VMS and BROWSE_ARCHIVES
		// browse modes.
		addAssociated(b, classChooser.createChooseButton(EnumSet.of(BrowseMode.BROWSE_VMS, BrowseMode.BROWSE_ARCHIVES), getChooseCaption()));
		return b;
	}
	
	private boolean matchesPattern(String newValue) {
		return CLASS_NAME_PATTERN.matcher(newValue).matches();
	}
	
	protected String getChooseCaption() {
		return "Choose";
	}

	// Writes the chosen classes into the field as a comma-separated list
	@Override
	public void selectionPerformed(List<HierarchyNode> nodeList) {
		StringBuilder b = new StringBuilder();
		for (HierarchyNode node : nodeList) {
			// A comma goes only between entries, so paths a.B and c.D give "a.B,c.D", and an empty
			// list sets the field to "".
			if (b.length() > 0) {
				b.append(',');
			}
			b.append(node.getHierarchyPath());
		}
		classNameField.setValue(b.toString());
	}

	protected String getClassNameCaption() {
		return "Class name";
	}

	protected ValidationResult validateClassName(String input, ValueContext context) {
		final String trimmed = input.trim();
		if (!matchesPattern(trimmed)) {
			return ValidationResult.error("The filter entry is invalid. It must be of the form \"com.foo.Bar\" or a single *");
		}
		// Checked only after the pattern passes on the trimmed text, so " java.util.List " with
		// spaces is still rejected here.
		if (trimmed.startsWith("java.")) {
			return ValidationResult.error("Classes in the java package cannot be instrumented.");
		}
		return ValidationResult.ok();
	}
}
