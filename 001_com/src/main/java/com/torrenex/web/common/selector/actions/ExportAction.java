package com.torrenex.web.common.selector.actions;

import com.torrenex.agent.config.base.AbstractIdBean;
import com.torrenex.agent.config.base.Bean;
import com.torrenex.util.DeepCopy;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.widgets.IconSet;
import com.vaadin.event.ShortcutAction.KeyCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Duplicates the selected beans: each copy is added to the selector as a new bean without an id.
 */
public class ExportAction<T extends Bean> extends AbstractSelectorAction<Selector<T>> {

	public static final String ID = "duplicateAction";

	public ExportAction(Selector<T> selector) {
		super(selector, "Duplicate", KeyCode.D, SHORTCUT_MODIFIERS, IconSet.FILE);
	}

	@Override
	public String getElementId() {
		return ID;
	}

	@Override
	public String getDescription() {
		return "Duplicate the selected " + getSelector().getItemName(true);
	}

	@Override
	public void execute() {
		List<T> copies = new ArrayList<>();
		for (T t : getSelector().getSelected()) {
			T copy = DeepCopy.deepCopy(t);
			if (copy instanceof AbstractIdBean) {
				((AbstractIdBean) copy).setId(null);
			}
			copies.add(copy);
		}
		for (T copy : copies) {
			getSelector().addBean(copy);
		}
	}
}
