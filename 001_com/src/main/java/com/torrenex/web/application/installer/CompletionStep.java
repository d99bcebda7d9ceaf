/*
 * Supplies the HTML message for the last installer page. It says that pressing Finish creates the
 * account and logs the user in at once, then lists suggested next steps.
 */
package com.torrenex.web.application.installer;

import com.torrenex.web.common.wizard.MessageStep;

public class CompletionStep extends MessageStep {

  @Override
  protected String getMessage() {
    return "Congratulations! The configuration is now complete.<p>" + //
        "When you click on \"Finish\", the user account will be created, and you will be logged in immediately.</p>" + //
        "<p><b>Next steps:</b></p>" + //
        "<ul>" + //
        "<li>Click on the \"Add VMs\" button in the header</li>" + //
        "<li>Check out the dashboard, the call graph and the VM data views</li>" + //
        "<li>Have a look at configuration options for transactions, thresholds and triggers</li>" + //
        "</ul>";
  }

}
