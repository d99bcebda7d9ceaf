package com.torrenex.vaadin.wizard;

import com.vaadin.ui.Component;

/**
 * One step of a {@link Wizard}.
 */
public interface WizardStep {

    /** Shown in the wizard's list of steps. */
    String getCaption();

    /** Shown while the step is active. */
    Component getContent();

    /** Whether the wizard may leave this step forward (next or finish). */
    boolean onAdvance();

    /** Whether the wizard may leave this step backward. */
    boolean onBack();

    /** Called after the step has become the active one. */
    void onActivate();
}
