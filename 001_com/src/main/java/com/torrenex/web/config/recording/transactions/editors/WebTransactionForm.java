/*
 * Form for web transactions that match requests by URL pattern. It gives ComparisonFilterForm the
 * url getter, setter and text field. It also adds a wildcard rule that runs before the inherited
 * validation.
 */
package com.torrenex.web.config.recording.transactions.editors;

import com.torrenex.agent.config.transactions.ComparisonType;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.web.config.recording.transactions.TransactionForm;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.TextField;

import org.jetbrains.annotations.NotNull;

public class WebTransactionForm extends ComparisonFilterForm<WebTransactionDef> {

  public static final String URL = "url";

  @Override
  protected ValueProvider<WebTransactionDef, String> getValueProvider() {
    return WebTransactionDef::getUrl;
  }

  @Override
  protected Setter<WebTransactionDef, String> getSetter() {
    return WebTransactionDef::setUrl;
  }

  @Override
  protected TextField createTextField() {
    // NameValidator from TransactionForm is attached to the pattern field.
    TextField field = createTextField(URL, "Match requests", "Please enter a request pattern", new TransactionForm.NameValidator());
    field.setDescription(
        "<ul><li>Enter a request pattern with a leading slash<li>Add a trailing * to capture URLs with further segments</ul>Example: <tt>/a/b/*</tt>",
        ContentMode.HTML);
    return field;
  }
  
  @Override
  @NotNull
  protected ValidationResult validate(String value) {
    if (getComparisonTypeField().getValue() == ComparisonType.WILDCARD && !value.startsWith("/") && !value.startsWith("*")) {
      return ValidationResult.error("For wildcard patterns, a leading / or * is required.");
    }
    // Non-wildcard patterns and wildcard patterns that pass the check still go through the
    // parent's checks.
    return super.validate(value);
  }

}
