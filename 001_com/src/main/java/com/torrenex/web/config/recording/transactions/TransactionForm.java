package com.torrenex.web.config.recording.transactions;

import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueContext;

import java.util.function.Function;

/**
 * Base of the wizard steps that edit a transaction definition.
 */
public abstract class TransactionForm<T extends TransactionDef> extends AbstractEditForm<T> {

	/**
	 * Name of the edited thing in messages.
	 */
	protected String getSubjectName() {
		return "transaction";
	}

	/**
	 * Refuses a name that another definition of the same transaction type already has; the
	 * entered text is first turned into the definition's name by the transformer.
	 */
	public class NameValidator implements Validator<String> {

		private final Function<String, String> nameTransformer;

		public NameValidator() {
			this(Function.identity());
		}

		public NameValidator(Function<String, String> nameTransformer) {
			this.nameTransformer = nameTransformer;
		}

		@Override
		public ValidationResult apply(String value, ValueContext context) {
			if (value != null && getSelector() instanceof TransactionDefSelector
					&& ((TransactionDefSelector) getSelector()).isNameTaken(nameTransformer.apply(value), getBean(), true)) {
				return ValidationResult.error("A " + getSubjectName() + " with this name has already been defined.");
			}
			return ValidationResult.ok();
		}
	}
}
