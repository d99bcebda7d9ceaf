package com.torrenex.web.config.recording.transactions.naming;

import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.config.transactions.TransactionNaming;
import com.torrenex.web.common.form.NoOpWizardStep;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.BeanSelectionHost;
import com.torrenex.web.config.recording.transactions.editors.DiscardableTransactionForm;
import com.torrenex.web.config.recording.transactions.urls.ElementForm;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Edits the ordered naming elements of a transaction definition: elements are added from the types
 * a subclass offers, removed and moved, and the settings of the selected element are edited below
 * the list. The name of a transaction is the concatenation of its elements.
 */
public abstract class AbstractNamingForm extends AbstractEditForm<TransactionNaming> {

	private DiscardableTransactionForm<?> filterForm;
	private Grid<NamingElement> elementGrid;
	private VerticalLayout elementFormPanel;
	private ElementForm<?> elementForm;

	public void setFilterForm(DiscardableTransactionForm<?> filterForm) {
		this.filterForm = filterForm;
	}

	/**
	 * @return the filter step of the definition, whose values the name preview uses
	 */
	protected DiscardableTransactionForm<?> getTransactionForm() {
		return filterForm;
	}

	/**
	 * Subclasses add their element types first and then call super.
	 */
	protected void addElementTypes(List<UrlElementType> urlElementTypes) {
		urlElementTypes.add(UrlElementType.TEXT);
	}

	public List<NamingElement> getNamingElements() {
		return getBean().getNamingElements();
	}

	@Override
	protected void createFields() {
		List<UrlElementType> types = new ArrayList<>();
		addElementTypes(types);

		MenuBar addMenu = new MenuBar();
		MenuBar.MenuItem add = addMenu.addItem("Add", null);
		for (UrlElementType type : types) {
			add.addItem(type.toString(), item -> addElement(type.createElement()));
		}
		Button removeButton = new Button("Remove", e -> removeSelected());
		Button upButton = new Button("Up", e -> moveSelected(-1));
		Button downButton = new Button("Down", e -> moveSelected(1));
		addComponent(new HorizontalLayout(addMenu, removeButton, upButton, downButton));

		elementGrid = new Grid<>();
		elementGrid.addColumn(NamingElement::getDisplayName).setCaption("Naming elements").setSortable(false);
		elementGrid.setHeightByRows(5);
		elementGrid.setWidthFull();
		elementGrid.setItems(getNamingElements());
		elementGrid.asSingleSelect().addValueChangeListener(e -> showElementForm(e.getValue()));
		addComponent(elementGrid);

		elementFormPanel = new VerticalLayout();
		elementFormPanel.setMargin(false);
		addComponent(elementFormPanel);
	}

	@Override
	public boolean validate() {
		return (elementForm == null || elementForm.validate()) && super.validate();
	}

	@Override
	public boolean save() {
		return (elementForm == null || elementForm.save()) && super.save();
	}

	private void addElement(NamingElement element) {
		getNamingElements().add(element);
		elementGrid.getDataProvider().refreshAll();
		elementGrid.select(element);
	}

	private void removeSelected() {
		NamingElement selected = elementGrid.asSingleSelect().getValue();
		if (selected != null) {
			elementGrid.deselectAll();
			getNamingElements().remove(selected);
			elementGrid.getDataProvider().refreshAll();
		}
	}

	private void moveSelected(int offset) {
		NamingElement selected = elementGrid.asSingleSelect().getValue();
		List<NamingElement> elements = getNamingElements();
		int index = selected == null ? -1 : elements.indexOf(selected);
		if (index >= 0 && index + offset >= 0 && index + offset < elements.size()) {
			Collections.swap(elements, index, index + offset);
			elementGrid.getDataProvider().refreshAll();
		}
	}

	/**
	 * The settings of the element shown before are written to it first; invalid settings keep it
	 * selected.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void showElementForm(NamingElement element) {
		if (elementForm != null) {
			elementForm.save();
			elementGrid.getDataProvider().refreshAll();
		}
		elementFormPanel.removeAllComponents();
		elementForm = null;
		UrlElementType type = element == null ? null : UrlElementType.forElement(element);
		ElementForm form = type == null ? null : type.createForm();
		if (form != null) {
			form.setHost(new BeanSelectionHost(element, null));
			form.setController(new NoOpWizardStep());
			elementForm = form;
			elementFormPanel.addComponent(form);
		}
	}
}
