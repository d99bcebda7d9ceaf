package com.torrenex.web.config.recording.transactions.naming;

import com.torrenex.agent.config.transactions.TransactionNaming;
import com.torrenex.web.config.recording.transactions.TransactionFormItem;
import com.torrenex.web.config.recording.transactions.editors.DiscardableTransactionForm;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;

/**
 * The naming step of a transaction definition.
 */
public class NamingSelectorItem extends TransactionFormItem<TransactionNaming> {

	public NamingSelectorItem(AbstractNamingForm form, String title, String description, ValueProvider<TransactionNaming, Boolean> activeGetter,
			Setter<TransactionNaming, Boolean> activeSetter, DiscardableTransactionForm<?> filterForm) {
		super(form, title, description, activeGetter, activeSetter, filterForm);
	}
}
