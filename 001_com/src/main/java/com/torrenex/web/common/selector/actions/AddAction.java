package com.torrenex.web.common.selector.actions;

import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.event.ShortcutAction.KeyCode;

/**
 * Adds a new bean to the selector through its editor.
 */
public class AddAction extends AbstractSelectorAction<Selector<?>> {

	public static final String ID = "addAction";

	public AddAction(Selector<?> selector) {
		super(selector, "Add", KeyCode.INSERT, SHORTCUT_MODIFIERS, IconSet.NEW);
	}

	@Override
	public String getElementId() {
		return ID;
	}

	@Override
	public String getDescription() {
		return "Add a new " + getSelector().getItemName(false);
	}

	@Override
	public void execute() {
		getSelector().addNew();
	}
}
