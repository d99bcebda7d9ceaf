/*
 * Uses a bean form as a wizard step. The empty OK and Cancel overrides replace the form's own
 * handlers, so these actions do nothing at the form level.
 */
package com.torrenex.web.common.selector.wizard;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.edit.BeanForm;
import com.torrenex.web.common.selector.edit.SelectorHelp;

public class BeanWizardStep<T extends Bean> extends BeanForm<T> {

    public BeanWizardStep(T bean, Selector<T> selector, SelectorHelp selectorModel) {
        super(bean, selector, selectorModel);
    }

    @Override
    public void onOk() {
    }

    @Override
    public void onCancel() {
    }

}
