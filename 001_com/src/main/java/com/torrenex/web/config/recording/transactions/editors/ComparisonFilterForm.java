package com.torrenex.web.config.recording.transactions.editors;

import com.vaadin.data.Converter;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import java.io.Serializable;
import org.jetbrains.annotations.NotNull;
import com.torrenex.agent.config.transactions.ComparisonType;
import com.torrenex.agent.config.transactions.ComparisonTypeContainer;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.TextField;

/**
 * A base class for transaction definitions that enter a single value in a text field and use a comparison
 * type to select elements.
 *
 * @param <T> the def class
 */
public abstract class ComparisonFilterForm<T extends TransactionDef & ComparisonTypeContainer>
  extends DiscardableTransactionForm<T> {
  /**
   * Window width in pixels from which the value and comparison type fields share one row.
   */
  private final static int ROW_MIN_WIDTH = 400;
  private EnumShortNameSelect<ComparisonType> comparisonTypeField;
  private TextField textField;

  protected abstract ValueProvider<T, String> getValueProvider();

  protected abstract Setter<T, String> getSetter();

  protected abstract TextField createTextField();

  public EnumShortNameSelect<ComparisonType> getComparisonTypeField() {
    return comparisonTypeField;
  }

  public TextField getTextField() {
    return textField;
  }

  @Override
  protected void createFields() {
    // The text field comes first, then the separator and the superclass fields.
    runAdaptive(ROW_MIN_WIDTH, this::bindValue);
    addSeparator();
    super.createFields();
  }

  /**
   * Subclasses that override this must call super first, because the comparison type field is
   * created here.
   */
  protected void bindValue() {
    textField = createTextField();
    bindField(textField, getValueProvider(), getSetter(), Converter.identity(), (Validator<String> & Serializable) (value, context) -> validate(value));
    comparisonTypeField = createComparisonTypeField();
  }

  /**
   * Checks the entered value; subclasses add their own rules.
   */
  @NotNull
  protected ValidationResult validate(String value) {
    return ValidationResult.ok();
  }
}
