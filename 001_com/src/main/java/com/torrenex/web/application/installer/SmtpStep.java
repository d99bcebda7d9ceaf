/*
 * Reuses the global SMTP settings form in the installer, editing the given SmtpConfig with a no-op
 * wizard controller.
 */
package com.torrenex.web.application.installer;

import com.torrenex.data.config.SmtpConfig;
import com.torrenex.web.common.form.NoOpWizardStep;
import com.torrenex.web.config.admin.global.SmtpConfigForm;

public class SmtpStep extends SmtpConfigForm {

  public SmtpStep(SmtpConfig config) {
    super(config, new NoOpWizardStep());
  }

}
