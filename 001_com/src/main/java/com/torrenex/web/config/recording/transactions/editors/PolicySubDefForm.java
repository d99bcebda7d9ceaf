/*
 * Form for a policy specialization node. A text field bound to the node's filter takes a
 * transaction name pattern, and it is followed by the comparison type select and a comma-separated
 * checkbox. The checkbox is enabled only while the comparison type is wildcard, and
 * refreshDependents rechecks this.
 */
package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.ComparisonType;
import com.torrenex.web.config.recording.transactions.PolicySubDefNode;
import com.torrenex.web.config.recording.transactions.TransactionForm;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TextField;

import org.jetbrains.annotations.NotNull;

/**
 * The form for a {@link PolicySubDefNode}.
 */
public class PolicySubDefForm extends ComparisonFilterForm<PolicySubDefNode> {
  public final static String FILTER_PROPERTY = "filter";
  public final static String WILDCARD_COMMA_SEPARATED_PROPERTY = "wildcardCommaSeparated";
  /**
   * Set in bindValue and read in refreshDependents. It stays null until the fields have been
   * created.
   */
  private CheckBox wildcardCheckBox;

  @Override
  protected ValueProvider<PolicySubDefNode, String> getValueProvider() {
    return PolicySubDefNode::getFilter;
  }

  @Override
  protected Setter<PolicySubDefNode, String> getSetter() {
    return PolicySubDefNode::setFilter;
  }

  @Override
  protected TextField createTextField() {
    TextField field = createTextField(FILTER_PROPERTY, "Match transaction names", "Please enter a name pattern",
      new TransactionForm.NameValidator());
    field.setDescription("Enter a name pattern that selects the transactions that will be handled by this policy specialization", ContentMode.HTML);
    return field;
  }

  @Override
  protected String getSubjectName() {
    return "policy specialization";
  }

  @Override
  protected void refreshDependents() {
    super.refreshDependents();
    // For example, selecting WILDCARD enables the comma-separated checkbox, while any other
    // comparison type, or no selection, disables it.
    ComparisonType value = getComparisonTypeField().getValue();
    setFieldEnabled(wildcardCheckBox, value == ComparisonType.WILDCARD);
  }

  @Override
  protected void bindValue() {
    // The checkbox is created after the superclass fields so that it follows the comparison
    // type select.
    super.bindValue();
    wildcardCheckBox = createWildcardCheckBox();
    bindField(wildcardCheckBox, PolicySubDefNode::isWildcardCommaSeparated, PolicySubDefNode::setWildcardCommaSeparated);
  }

  @NotNull
  private CheckBox createWildcardCheckBox() {
    return createCheckBox(WILDCARD_COMMA_SEPARATED_PROPERTY, "Comma-separated");
  }
}
