/*
 * Marks button handlers that act as wizard steps, adding no methods of its own.
 */
package com.torrenex.web.common.form;

import com.torrenex.web.common.dialog.ButtonBar;

public interface WizardStep2 extends ButtonBar.ButtonHandler {

}
