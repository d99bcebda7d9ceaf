package com.torrenex.web.views.record;

import com.torrenex.server.ProductUrls;
import com.torrenex.web.common.wizard.MessageStep;

/**
 * Last page of the JFR recording wizard, explaining that Finish starts recording and that the
 * snapshot arrives in the inbox.
 */
public class JfrRecordingHelp extends MessageStep {
	@Override
	protected String getMessage () {
		// Returns HTML markup in which both links open in a new browser tab.
		return "<p>When you click on \"Finish\", recording will be started immediately.</p>" + "<p>"
				+ "After recording is complete, you will see new message in the <b>inbox tab</b> that allows you to download a JDK Flight Recorder (JFR) snapshot."
				+ "</p>" + "<p>You can use <a target=\"_blank\" href=\"" + ProductUrls.ZENDENO_TRIAL_URL
				+ "\">ZendeNo</a> or <a target=\"_blank\" href=\"https://openjdk.java.net/projects/jmc/\">JMC</a> to open it.";
	}
}
