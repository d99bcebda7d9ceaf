package com.torrenex.web.common.selector.actions;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.event.ShortcutAction.KeyCode;

import java.util.Set;

/**
 * Opens the editor for the one selected bean.
 */
public class EditAction<T extends Bean> extends AbstractSelectorAction<Selector<T>> {

	public static final String ID = "editAction";

	public EditAction(Selector<T> selector) {
		super(selector, "Edit", KeyCode.E, SHORTCUT_MODIFIERS, IconSet.EDIT);
	}

	@Override
	public String getElementId() {
		return ID;
	}

	@Override
	public String getDescription() {
		return "Edit the selected " + getSelector().getItemName(false);
	}

	@Override
	public void execute() {
		Set<T> selected = getSelector().getSelected();
		getSelector().editSelected();
		if (selected.size() == 1) {
			getSelector().onEdit(selected.iterator().next());
		}
	}
}
