/*
 * Selector action that opens the message of each selected inbox item. With several items selected,
 * execute calls showMessage on the selector once per item.
 */
package com.torrenex.web.views.inbox;

import com.torrenex.data.user.InboxItem;
import com.torrenex.web.common.selector.actions.AbstractSelectorAction;
import com.torrenex.web.common.widgets.IconSet;

public class ViewMessageAction extends AbstractSelectorAction<InboxItemSelector> {
	public static final String VIEW_ACTION_ID = "viewAction";
	public ViewMessageAction (InboxItemSelector selector) {
		super(selector, "View message", 86, SHORTCUT_MODIFIERS, IconSet.SEARCH);
	}
	@Override
	public String getElementId () {
		return VIEW_ACTION_ID;
	}
	@Override
	public String getDescription () {
		return "View the associated message";
	}
	@Override
	public void execute () {
		for (Object selectedItem : getSelector().getSelected()) {
			// Every selected element is cast to InboxItem, so a selection holding any other type
			// fails with ClassCastException.
			getSelector().showMessage((InboxItem) selectedItem);
		}
	}
}
