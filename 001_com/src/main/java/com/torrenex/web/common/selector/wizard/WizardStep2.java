/*
 * Defines a wizard step that takes a host of its bean type and has a name, which SelectorWizard
 * uses to pick its starting step.
 */
package com.torrenex.web.common.selector.wizard;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.wizard.CompletableStep;

public interface WizardStep2<T extends Bean> extends CompletableStep {

    void setHost(SelectionHost<T> host);

    String getStepName();

}
