/*
 * Base form for transaction definitions filtered by class name. The class name text field is bound
 * to the definition's class name and checked by a name validator built from the subclass's name
 * transformer. It has an associated Choose button that browses VMs and archives. Choices made in
 * that chooser come back through selectionPerformed, which fills the field with the chosen nodes'
 * hierarchy paths joined by commas.
 */
package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.ClassFilterTransactionDef;
import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;
import com.torrenex.web.config.recording.classchooser.BrowseMode;
import com.torrenex.web.config.recording.classchooser.ChooserMode;
import com.torrenex.web.config.recording.classchooser.ClassChooserSupport;
import com.torrenex.web.config.recording.transactions.TransactionForm;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.TextField;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

/**
 * Base class for class package filter forms.
 *
 * @param <T> the transactions def class
 */
public abstract class ClassFilterForm<T extends ClassFilterTransactionDef> extends DiscardableTransactionForm<T>
  implements SelectionListener2 {
  public static final String CLASS_NAME_KEY = "className";
  /**
   * The chooser gets this form as its selection listener, so nodes picked in it arrive in
   * selectionPerformed.
   */
  private ClassChooserSupport classChooser = new ClassChooserSupport(ChooserMode.TRANSACTION_CLASSES, null, this);
  private TextField classNameField;

  protected abstract Function<String, String> createNameTransformer();

  @Override
  protected void createFields() {
    // Fields bound here come before those added by the superclass.
    bindFields();
    super.createFields();
  }

  private TextField createClassNameField() {
    TextField field = createTextField(CLASS_NAME_KEY, getFieldCaption(), "Please enter a class name",
      new TransactionForm.NameValidator(createNameTransformer()));
    field.setDescription(getFieldDescription(), ContentMode.HTML);
    addAssociated(field, classChooser.createChooseButton(EnumSet.of(BrowseMode.BROWSE_VMS, BrowseMode.BROWSE_ARCHIVES), "Choose"));
    return field;
  }

  protected String getFieldDescription() {
    return null;
  }

  protected void bindFields() {
    classNameField = createClassNameField();
    bindField(classNameField, ClassFilterTransactionDef::getClassName,
      ClassFilterTransactionDef::setClassName);
  }

  @Override
  public void selectionPerformed(List<HierarchyNode> nodes) {
    StringBuilder builder = new StringBuilder();
    for (HierarchyNode hierarchyNode : nodes) {
      // A comma goes before every path except the first. For example, nodes with paths p1 and p2
      // give "p1,p2", and an empty list sets the field to an empty string.
      if (builder.length() > 0) {
        builder.append(',');
      }
      builder.append(hierarchyNode.getHierarchyPath());
    }
    classNameField.setValue(builder.toString());
  }

  protected String getFieldCaption() {
    return "Class name";
  }
}
