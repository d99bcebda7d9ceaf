package com.torrenex.web.common.selector.actions;

import com.torrenex.web.common.toolbarkit.ToolbarAction;
import com.vaadin.server.Resource;

/**
 * Toolbar action that works on a selector.
 *
 * @param <S> the type of the selector
 */
public abstract class AbstractSelectorAction<S> extends ToolbarAction {

	public static final int[] SHORTCUT_MODIFIERS = ALT_CTRL_MODIFIERS;

	private final S selector;

	protected AbstractSelectorAction(S selector, String caption, int keyCode, int[] modifiers, Resource icon) {
		super(caption, keyCode, modifiers, icon);
		this.selector = selector;
	}

	protected AbstractSelectorAction(S selector, String caption, Resource icon) {
		super(caption, icon);
		this.selector = selector;
	}

	protected S getSelector() {
		return selector;
	}
}
