/*
 * A wizard dialog whose step list is rebuilt on each getSteps call. A new list is created, and a
 * BeanSelectionHost wraps the subclass's selector bean with the default help. The subclass's
 * addSteps then fills the list using that host, so subclasses supply both the bean and the steps.
 */
package com.torrenex.web.common.selector.wizard;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.web.common.selector.edit.BeanSelectionHost;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.selector.edit.SelectorHelp;
import com.torrenex.web.common.wizard.ExtendedWizardStep;
import com.torrenex.web.common.wizard.WizardDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard ablak, amelynek lépéseit a leszármazott állítja össze.
 *
 * @param <T> A lépések által közösen használt bean típusa
 */
public abstract class AbstractListWizardStep<T extends Bean> extends WizardDialog {

    protected AbstractListWizardStep() {
    }

    @Override
    protected List<? extends ExtendedWizardStep> getSteps() {
        List<ExtendedWizardStep> steps = new ArrayList<ExtendedWizardStep>();
        // getSelectorBean is called every time the steps are requested, so the bean must be
        // available by then.
        addSteps(steps, new BeanSelectionHost<T>(getSelectorBean(), SelectorHelp.DEFAULT_HELP));
        return steps;
    }

    protected abstract void addSteps(final List<ExtendedWizardStep> steps, final SelectionHost<T> rootHandler);

    /**
     * A szelektor bean példány.
     */
    abstract protected T getSelectorBean();

}
