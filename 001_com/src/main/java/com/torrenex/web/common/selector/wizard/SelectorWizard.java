/*
 * Runs a fixed list of selector wizard steps in a dialog and reports the outcome to a
 * SelectionHost. Completion calls the host's onOk and cancellation calls its onCancel, each after
 * the superclass handling. Title, header and link mode come from the SelectorHelp, and all steps
 * are linked only for the EDIT action. An optional width and height override the dialog defaults.
 * An optional start step is reached right after the wizard is built by pressing next repeatedly.
 */
package com.torrenex.web.common.selector.wizard;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.vaadin.wizard.Wizard;
import com.torrenex.vaadin.wizard.event.WizardCancelledEvent;
import com.torrenex.vaadin.wizard.event.WizardCompletedEvent;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.selector.edit.SelectorHelp;
import com.torrenex.web.common.wizard.BranchingWizard;
import com.torrenex.web.common.wizard.ExtendedWizardStep;
import com.torrenex.web.common.wizard.WizardDialog;

import java.util.List;

/**
 * Wizard a szelektor lépései számára, amely a befejezést és a megszakítást
 * visszajelzi a hostnak.
 *
 * @param <T> A szelektor üzleti objektuma
 */
public class SelectorWizard<T extends Bean> extends WizardDialog {

    private List<WizardStep2<T>> steps;
    private String startStep;
    private SelectorHelp help;
    private SelectionHost host;
    private String width;
    private String height;

    public SelectorWizard(List<WizardStep2<T>> steps, String startStep, SelectorHelp help, SelectionHost<T> host, String width, String height) {
        this.steps = steps;
        this.startStep = startStep;
        this.help = help;
        this.host = host;
        this.width = width;
        this.height = height;
        // This runs only after every field is assigned, so overrides reached during window setup
        // read the constructor arguments instead of nulls.
        initWindow();
    }

    public String getStartStep() {
        return startStep;
    }

    public SelectorHelp getSelectorModel() {
        return help;
    }

    @Override
    protected void onWizardCreated(BranchingWizard wizard) {
        super.onWizardCreated(wizard);
        // With a null start step the wizard stays on its initial step.
        if (startStep != null) {
            for (WizardStep2<T> step : steps) {
                // The target is the first step whose name matches and that is not skipped. If no
                // step qualifies, the wizard is not moved.
                if (startStep.equals(step.getStepName()) && !step.isSkipped()) {
                    // Lépjünk ra oda
                    while (wizard.getNextButton().isEnabled() && !wizard.isActive(step)) {
                        wizard.next();
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected List<? extends ExtendedWizardStep> getSteps() {
        return this.steps;
    }

    @Override
    protected Wizard.LinkMode getLinkMode() {
        // help must be non-null here, as in getTitle and getHeader.
        if (help.getAction() == Selector.SelectorAction.EDIT) {
            return Wizard.LinkMode.ALL;
        } else {
            return Wizard.LinkMode.NONE;
        }
    }

    @Override
    protected String getTitle() {
        return help.getTitle();
    }

    @Override
    protected String getDefaultWidth() {
        // A null width or height falls back to the dialog's default.
        return width != null ? width : super.getDefaultWidth();
    }

    @Override
    protected String getWizardHeight() {
        return height != null ? height : super.getWizardHeight();
    }

    @Override
    protected DialogHeader getHeader() {
        return new DialogHeader(help);
    }

    @Override
    public void wizardCompleted(WizardCompletedEvent event) {
        super.wizardCompleted(event);
        // The host is notified only after the superclass completion handling.
        host.onOk();
    }

    @Override
    public void wizardCancelled(WizardCancelledEvent event) {
        super.wizardCancelled(event);
        host.onCancel();
    }

    /**
     * Compact mód beállítása a wizardon.
     */
    public void setCompact(boolean compact) {
        getWizard().setCompact(compact);
    }

}
