/*
 * A wizard step whose OK and cancel handlers do nothing.
 */
package com.torrenex.web.common.form;

public class NoOpWizardStep implements WizardStep2 {

	@Override
	public void onOk() {
	}

	@Override
	public void onCancel() {
	}

}
