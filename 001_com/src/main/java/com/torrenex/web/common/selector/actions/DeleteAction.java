package com.torrenex.web.common.selector.actions;

import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.event.ShortcutAction.KeyCode;

/**
 * Deletes the selected beans.
 */
public class DeleteAction extends AbstractSelectorAction<Selector<?>> {

	public static final String ID = "deleteAction";

	public DeleteAction(Selector<?> selector) {
		super(selector, "Delete", KeyCode.DELETE, SHORTCUT_MODIFIERS, IconSet.CANCEL_CIRCLE);
	}

	@Override
	public String getElementId() {
		return ID;
	}

	@Override
	public String getDescription() {
		return "Delete the selected " + getSelector().getItemName(true);
	}

	@Override
	public void execute() {
		getSelector().deleteSelected();
	}
}
