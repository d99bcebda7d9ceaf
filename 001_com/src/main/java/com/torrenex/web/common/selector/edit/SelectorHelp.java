package com.torrenex.web.common.selector.edit;

import com.torrenex.web.common.dialog.HeaderContent;
import com.torrenex.web.common.selector.Selector.SelectorAction;

/**
 * Header texts of a bean dialog or wizard: the action performed, a title, a help text shown below
 * the title and an optional descriptor of the edited model.
 */
public class SelectorHelp implements HeaderContent {

	public static final SelectorHelp DEFAULT_HELP = new SelectorHelp(SelectorAction.EDIT, "", null, null);

	private final SelectorAction action;
	private final String title;
	private final String text;
	private final String descriptor;

	public SelectorHelp(SelectorAction action, String title, String text, String descriptor) {
		this.action = action;
		this.title = title;
		this.text = text;
		this.descriptor = descriptor;
	}

	public SelectorAction getAction() {
		return action;
	}

	@Override
	public String getIcon() {
		return action.getImageName();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSubtitle() {
		return text;
	}

	/**
	 * @return the descriptor of the edited model, or null
	 */
	public String getDescriptor() {
		return descriptor;
	}
}
