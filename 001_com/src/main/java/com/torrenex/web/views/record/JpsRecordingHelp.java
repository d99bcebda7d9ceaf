package com.torrenex.web.views.record;

import com.torrenex.server.ProductUrls;
import com.torrenex.web.config.recording.actions.RecordJpsForm;
import com.torrenex.web.common.wizard.MessageStep;
import com.vaadin.ui.VerticalLayout;

/**
 * Final wizard page for a ZendeNo recording, explaining delivery to the inbox and adding the
 * name field.
 */
public class JpsRecordingHelp extends MessageStep {
	@Override
	protected String getMessage () {
		return "<p>When you click on \"Finish\", recording will be started immediately.</p>" + "<p>"
				+ "After recording is complete, you will see new message in the <b>inbox tab</b> that allows you to download a ZendeNo snapshot."
				+ "</p>" + "<p>If you do not have ZendeNo installed, you have to <a target=\"_blank\" href=\"" + ProductUrls.ZENDENO_TRIAL_URL
				+ "\">download it</a> first.</p>";
	}
	@Override
	protected void addMessage (VerticalLayout layout) {
		super.addMessage(layout);
		// The JVMTI warning of RecordJpsForm is added below the message text.
		layout.addComponent(RecordJpsForm.createWarningLabel());
	}
}
