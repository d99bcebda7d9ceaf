/*
 * Abstract base form for transaction definitions that can be discarded and also carry a comparison
 * type. createFields builds the discard check box and binds it to the definition's discard flag.
 * Subclasses may add a comparison-type select through createComparisonTypeField; each change of
 * that select calls refreshDependents, an empty hook that subclasses override. postConstruct runs
 * the parent setup first and then calls refreshDependents once, so dependent fields also match the
 * starting values.
 */
package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.ComparisonType;
import com.torrenex.agent.config.transactions.ComparisonTypeContainer;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.config.recording.transactions.TransactionForm;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;

public abstract class DiscardableTransactionForm<T extends TransactionDef & ComparisonTypeContainer>
    extends TransactionForm<T> {

  /**
   * Property id of the comparison-type select, shared with subclasses.
   */
  public static final String COMPARISON_TYPE = "comparisonType";
  private CheckBox discardBox;

  public CheckBox getDiscardBox() {
    return discardBox;
  }

  @Override
  protected void createFields() {
    discardBox = createDiscardBox();
    bindField(discardBox, TransactionDef::isDiscard, (m, v) -> m.setDiscard(v));
  }
  
  @Override
  protected void postConstruct() {
    super.postConstruct();
    // Runs once here because the select's change listener only fires on later changes.
    refreshDependents();
  }

  private CheckBox createDiscardBox() {
    CheckBox box = createCheckBox("discard", "Discard transactions");
    box.setDescription(
        "If selected, the matched transaction will be discarded. In that case, no further settings can be defined for this transaction type.",
        ContentMode.HTML);
    return box;
  }

  protected EnumShortNameSelect<ComparisonType> createComparisonTypeField() {
    // The null argument leaves the select without the caption that other fields get.
    EnumShortNameSelect<ComparisonType> field = createEnumField(COMPARISON_TYPE, null, ComparisonType.class);
    field.addValueChangeListener(e -> {
      refreshDependents();
    });
    bindField(field, def -> def.getComparisonType(), (def, type) -> def.setComparisonType(type));
    return field;
  }

  // Called after the fields are added and whenever the comparison type changes.
  protected void refreshDependents() {
  }

}
