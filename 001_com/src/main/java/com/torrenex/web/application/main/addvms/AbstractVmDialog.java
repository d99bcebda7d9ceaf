/*
 * Base class for the add-VM dialogs: a 60em-wide button dialog with its cancel button hidden. It
 * also has helpers that append HTML help text about VM pools to a description being built.
 */
package com.torrenex.web.application.main.addvms;

import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.ButtonDialog;

public abstract class AbstractVmDialog extends ButtonDialog {

	protected AbstractVmDialog() {
		initWindow();
	}

	@Override
	protected String getDefaultWidth() {
		return "60em";
	}

	@Override
	protected void configureButtons(ButtonBar buttonBar) {
		super.configureButtons(buttonBar);
		buttonBar.setCancelVisible(false);
	}

	/**
	 * Appends the pool help as HTML. The separator flag picks the character written before pool=:
	 * true gives ",pool=..." to extend an existing parameter list, and false gives "=pool=...".
	 */
	protected void appendPoolHelp(StringBuilder desc, boolean separator) {
		desc.append("<br/><br/><b>Advanced:</b> If you have a pool of equivalent VMs, such as in a cloud environment, append<div class=\"quoted-text\">");
		appendSeparator(desc, separator);
		desc.append("pool=[a name for the VM pool]</div>");
		desc.append("to the above VM parameter instead of using the \"name\" and \"group\" parameters. You can build a hierarchy with group and pool names like this: <tt>level1/level2/level3</tt>.");
	}

	protected void appendSeparator(StringBuilder desc, boolean separator) {
		if (separator) {
			desc.append(',');
		} else {
			desc.append('=');
		}
	}

}
