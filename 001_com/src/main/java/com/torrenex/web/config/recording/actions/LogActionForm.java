/*
 * Log action form with category and text fields and a tooltip about filtering by severity.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.data.config.triggers.actions.LogAction;

public class LogActionForm extends CategoryActionForm<LogAction> {

	@Override
	protected String getCategoryDescription() {
		return "The category allows you to filter messages in the log by severity";
	}
	
	

}
