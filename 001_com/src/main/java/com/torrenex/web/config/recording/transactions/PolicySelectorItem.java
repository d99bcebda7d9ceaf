package com.torrenex.web.config.recording.transactions;

import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.web.config.recording.transactions.editors.DiscardableTransactionForm;
import com.torrenex.web.config.recording.transactions.policyeditor.AbstractPolicyForm;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;

/**
 * The policies step of a transaction definition or policy specialization.
 */
public class PolicySelectorItem<T extends Policy> extends TransactionFormItem<T> {

	public PolicySelectorItem(AbstractPolicyForm<T> form, String title, String description, ValueProvider<T, Boolean> activeGetter,
			Setter<T, Boolean> activeSetter, DiscardableTransactionForm<?> filterForm) {
		super(form, title, description, activeGetter, activeSetter, filterForm);
	}
}
