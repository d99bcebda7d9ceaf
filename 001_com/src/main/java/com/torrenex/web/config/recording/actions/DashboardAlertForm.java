/*
 * Edit form for dashboard alert actions, reusing the category and text fields with a severity
 * tooltip.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.data.config.triggers.actions.DashboardAlertAction;

public class DashboardAlertForm extends CategoryActionForm<DashboardAlertAction> {

	@Override
	protected String getCategoryDescription() {
		return "The category allows you to assign a severity to the alert.";
	}



}
