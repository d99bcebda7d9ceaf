/*
 * A drag-and-drop list editor for one trigger's actions: items are read from the Trigger given to
 * the constructor and written back to it. Each TriggerAction is mapped back to its ActionChoice by
 * action type. The toolbar menu has one entry per ActionChoice, and each entry opens that choice's
 * editor. The choice supplies a fresh action through getSelectedItem and its form through
 * createEditForm. configureGrid creates the ActionSetSelector that decorateToolbar later reads, so
 * the grid must be configured before the toolbar is decorated. Ordering is manual, with no sort
 * column.
 */
package com.torrenex.web.config.recording.actions;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.config.triggers.actions.TriggerAction;
import com.torrenex.web.common.selector.edit.EditFormBase;
import com.torrenex.web.common.selector.grid.DragDropSelector;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.selector.wizard.WizardStep2;
import com.torrenex.web.common.toolbarkit.ToolbarMenuButton;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Page;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

public class ActionSelector extends DragDropSelector<TriggerAction, ActionChoice> {

	public static final String SELECTOR_ID = "actionSelector";
	private Trigger trigger;
	private ActionSetSelector actionSetSelector;

	public ActionSelector(Trigger trigger) {
		this.trigger = trigger;
		// The trigger is assigned before initialisation because loadItems and saveItems read it.
		initSelector();
	}

	/**
	 * No sort column: the order comes from the trigger's list and from manual drag ordering.
	 */
	@Override
	protected Grid.Column<TriggerAction, ?> getSortColumn() {
		return null;
	}

	@Override
	public String getSelectorId() {
		return SELECTOR_ID;
	}

	@Override
	protected TriggerAction getSelectedItem(ActionChoice choice) {
		return choice.createAction();
	}

	@Override
	protected EditFormBase<TriggerAction> createEditForm(ActionChoice choice) {
		return choice.createForm();
	}

	/**
	 * Actions are edited through a single form, so no wizard steps are given.
	 */
	@Override
	protected List<WizardStep2<TriggerAction>> getWizardSteps(ActionChoice choice) {
		return null;
	}

	@Override
	protected Collection<? extends TriggerAction> loadItems() throws RemoteException {
		return trigger.getTriggerActions();
	}

	/**
	 * Replaces the trigger's whole action list with the selected list, in its current order.
	 */
	@Override
	protected void saveItems(List<TriggerAction> selected) throws RemoteException {
		trigger.setTriggerActions(selected);
	}

	/**
	 * Throws a RuntimeException if an action's type has no matching choice.
	 */
	@Override
	protected ActionChoice toSelectorKey(TriggerAction item) {
		return ActionChoice.fromActionType(item.getActionType());
	}

	@Override
	public Class<TriggerAction> getItemClass() {
		return TriggerAction.class;
	}

	@Override
	public String getItemName(boolean plural) {
		return plural ? "actions" : "action";
	}

	@Override
	protected boolean allowManualOrdering() {
		return true;
	}

	@Override
	protected boolean isActionsInline() {
		return true;
	}

	@Override
	protected void addToolbarActions(ToolbarMenuButton button) {
		// short action names on narrow screens
		boolean narrow = Page.getCurrent().getBrowserWindowWidth() < 360;
		// Adds one menu item per choice, in enum order. A window 320 pixels wide shows short
		// names; 360 or wider shows the action type's string.
		for (ActionChoice choice : ActionChoice.values()) {
			button.addMenuItem(narrow ? choice.getShortName() : choice.toString(), choice.getIcon(), menuItem -> openEditor(choice));
		}
	}

	@Override
	protected void decorateToolbar(ToolbarPanel toolbar) {
		super.decorateToolbar(toolbar);
		// The set buttons are added after finish() and come from actionSetSelector, which is still
		// null unless configureGrid has already run.
		toolbar.finish();
		toolbar.addToolbarButton(actionSetSelector.getAddAction());
		toolbar.addToolbarButton(actionSetSelector.getSaveAction());
	}

	@Override
	protected void decorateTop(VerticalLayout layout) {
		super.decorateTop(layout);
		layout.setMargin(false);
		setCaption("Trigger actions");
	}

	@Override
	protected void configureGrid(SelectorGrid<TriggerAction> grid) {
		super.configureGrid(grid);
		// Renders the cell as HTML (icon plus formatted description), with expand ratio 1 so the
		// column fills the remaining width.
		grid.addColumn((ValueProvider<TriggerAction, String>) this::getDescriptionHtml, new HtmlRenderer()).setCaption("Action").setExpandRatio(1);
		// The set selector is built around this selector here, and decorateToolbar depends on it
		// existing.
		actionSetSelector = new ActionSetSelector(this);
		grid.setHeight("20em");
	}

	private String getDescriptionHtml(TriggerAction action) {
		// Concatenates the choice's icon HTML and the NameFormatter output. An action whose type
		// has no choice makes this throw through fromActionType.
		return ActionChoice.fromActionType(action.getActionType()).getIcon().getHtml() + " " + NameFormatter.format(action.getDescription(), false);
	}

	protected boolean hasSetSupport() {
		return true;
	}

}
