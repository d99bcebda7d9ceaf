/*
 * Adapts a wizard step for one bean type to a step declared for another. It forwards the caption,
 * content, navigation, activation, completion, skip state and step name to the wrapped step.
 * isBranch always reports false, whatever the delegate says. setHost is left to subclasses,
 * because the host's bean type differs from the delegate's.
 */
package com.torrenex.web.common.selector.wizard;

import com.torrenex.agent.config.base.Bean;
import com.vaadin.ui.Component;

public abstract class DelegatingWizardStep<T extends Bean, U extends Bean> implements WizardStep2<T> {

    private WizardStep2<U> delegate;

    protected DelegatingWizardStep(WizardStep2<U> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isSkipped() {
        return delegate.isSkipped();
    }

    @Override
    public boolean isBranch() {
        // The delegate's branching flag is deliberately not consulted.
        return false;
    }

    @Override
    public void complete() {
        delegate.complete();
    }

    @Override
    public String getCaption() {
        return delegate.getCaption();
    }

    @Override
    public Component getContent() {
        return delegate.getContent();
    }

    @Override
    public boolean onAdvance() {
        return delegate.onAdvance();
    }

    @Override
    public boolean onBack() {
        return delegate.onBack();
    }

    @Override
    public void onActivate() {
        delegate.onActivate();
    }

    @Override
    public String getStepName() {
        return delegate.getStepName();
    }

    protected WizardStep2<U> getDelegate() {
        return delegate;
    }

}
