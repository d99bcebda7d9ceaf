package com.torrenex.web.config.recording.transactions;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.form.NoOpWizardStep;
import com.torrenex.web.common.selector.AbstractSelectorItem;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.config.recording.transactions.editors.DiscardableTransactionForm;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

/**
 * Wizard step of a transaction definition around one edit form, switched on and off by a check box
 * when the part it edits has an active flag. While the filter step discards the matched
 * transactions, nothing can be set here.
 */
public abstract class TransactionFormItem<T extends Bean> extends AbstractSelectorItem<T> {

	private final AbstractEditForm<T> form;
	private final String title;
	private final String description;
	private final ValueProvider<T, Boolean> activeGetter;
	private final Setter<T, Boolean> activeSetter;
	private final DiscardableTransactionForm<?> filterForm;
	private CheckBox activeBox;

	/**
	 * @param description caption of the active check box; null for a part without an active flag
	 */
	protected TransactionFormItem(AbstractEditForm<T> form, String title, String description, ValueProvider<T, Boolean> activeGetter,
			Setter<T, Boolean> activeSetter, DiscardableTransactionForm<?> filterForm) {
		this.form = form;
		this.title = title;
		this.description = description;
		this.activeGetter = activeGetter;
		this.activeSetter = activeSetter;
		this.filterForm = filterForm;
	}

	@Override
	public void setHost(SelectionHost<T> host) {
		super.setHost(host);
		form.setHost(host);
		if (form.getController() == null) {
			form.setController(new NoOpWizardStep());
		}
	}

	@Override
	public String getStepName() {
		return title;
	}

	@Override
	public String getCaption() {
		return title;
	}

	@Override
	protected Component createContent() {
		VerticalLayout layout = new VerticalLayout();
		layout.setMargin(false);
		if (activeGetter != null) {
			activeBox = new CheckBox(description, activeGetter.apply(getCurrentBean()));
			activeBox.addValueChangeListener(e -> form.setEnabled(e.getValue()));
			form.setEnabled(activeBox.getValue());
			layout.addComponent(activeBox);
		}
		layout.addComponent(form);
		return layout;
	}

	@Override
	public void onActivate() {
		super.onActivate();
		getContent().setEnabled(!isDiscarding());
	}

	@Override
	public boolean onAdvance() {
		return (!isActive() || form.validate()) && super.onAdvance();
	}

	@Override
	public void complete() {
		if (activeSetter != null && activeBox != null) {
			activeSetter.accept(getCurrentBean(), activeBox.getValue());
		}
		if (isActive()) {
			form.save();
		}
	}

	private boolean isActive() {
		return !isDiscarding() && (activeBox == null || activeBox.getValue());
	}

	private boolean isDiscarding() {
		return filterForm != null && filterForm.getDiscardBox() != null && filterForm.getDiscardBox().getValue();
	}
}
