/*
 * Base for installer forms that bind their fields to the InstallerData passed in, so every step
 * given that instance fills the same object.
 */
package com.torrenex.web.application.installer;

import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.NoOpWizardStep;

public abstract class InstallerStep extends AbstractForm {

  private InstallerData data;

  public InstallerStep(InstallerData data) {
    this.data = data;
    setController(new NoOpWizardStep());
  }

  protected InstallerData getInstallerData() {
    return data;
  }

  @Override
  protected Object getBean() {
    return getInstallerData();
  }
}
