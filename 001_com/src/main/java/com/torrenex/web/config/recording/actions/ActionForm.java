/*
 * Base edit form for trigger actions that fixes the dialog width at 40em for subclasses that don't
 * override it.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.data.config.triggers.actions.TriggerAction;
import com.torrenex.web.common.selector.edit.AbstractEditForm;

public abstract class ActionForm<T extends TriggerAction> extends AbstractEditForm<T> {

	protected ActionForm() {
	}

	@Override
	public String getDialogWidth() {
		return "40em";
	}

}
