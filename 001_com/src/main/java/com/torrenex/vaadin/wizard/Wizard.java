package com.torrenex.vaadin.wizard;

import com.torrenex.vaadin.wizard.event.WizardCancelledEvent;
import com.torrenex.vaadin.wizard.event.WizardCompletedEvent;
import com.torrenex.vaadin.wizard.event.WizardProgressListener;
import com.torrenex.vaadin.wizard.event.WizardStepActivationEvent;
import com.torrenex.vaadin.wizard.event.WizardStepSetChangedEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;
import com.vaadin.util.ReflectTools;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of steps shown one at a time, with the list of steps on top and back, next, finish
 * and cancel buttons below. A step is left forward only if its {@link WizardStep#onAdvance()}
 * agrees and backward only if its {@link WizardStep#onBack()} agrees. With {@link LinkMode#ALL}
 * the captions in the step list are links to their steps.
 */
public class Wizard extends CustomComponent {

    public enum LinkMode {
        /** The step list is plain text. */
        NONE,
        /** Every step caption but the active one is a link to its step. */
        ALL
    }

    protected LinkMode currentLinkMode = LinkMode.NONE;

    private final List<WizardStep> steps = new ArrayList<>();
    private WizardStep activeStep;
    private boolean compact;

    private final CssLayout header = new CssLayout();
    private final Panel contentPanel = new Panel();
    private final Button backButton = new Button("Back", e -> back());
    private final Button nextButton = new Button("Next", e -> next());
    private final Button finishButton = new Button("Finish", e -> finish());
    private final Button cancelButton = new Button("Cancel", e -> cancel());

    public Wizard() {
        header.addStyleName("wizard-progress");
        contentPanel.addStyleName(ValoTheme.PANEL_BORDERLESS);
        contentPanel.setSizeFull();
        HorizontalLayout buttons = new HorizontalLayout(cancelButton, backButton, nextButton, finishButton);
        buttons.addStyleName("wizard-buttons");
        VerticalLayout layout = new VerticalLayout(header, contentPanel, buttons);
        layout.setMargin(false);
        layout.setSizeFull();
        layout.setExpandRatio(contentPanel, 1);
        setCompositionRoot(layout);
        addStyleName("wizard");
        updateControls();
    }

    public void setLinkMode(LinkMode linkMode) {
        currentLinkMode = linkMode;
        updateControls();
    }

    /** Compact: the step list shows only the active step. */
    public void setCompact(boolean compact) {
        this.compact = compact;
        updateControls();
    }

    public void addListener(WizardProgressListener listener) {
        addListener(WizardStepActivationEvent.class, listener,
                ReflectTools.findMethod(WizardProgressListener.class, "activeStepChanged", WizardStepActivationEvent.class));
        addListener(WizardStepSetChangedEvent.class, listener,
                ReflectTools.findMethod(WizardProgressListener.class, "stepSetChanged", WizardStepSetChangedEvent.class));
        addListener(WizardCompletedEvent.class, listener,
                ReflectTools.findMethod(WizardProgressListener.class, "wizardCompleted", WizardCompletedEvent.class));
        addListener(WizardCancelledEvent.class, listener,
                ReflectTools.findMethod(WizardProgressListener.class, "wizardCancelled", WizardCancelledEvent.class));
    }

    /** Appends a step; the first step added becomes the active one. */
    public void addStep(WizardStep step) {
        steps.add(step);
        fireEvent(new WizardStepSetChangedEvent(this));
        if (activeStep == null) {
            activateStep(step);
        } else {
            updateControls();
        }
    }

    /** Removes a step; if it was the active one, the step before it (or the first) becomes active. */
    public void removeStep(WizardStep step) {
        int index = steps.indexOf(step);
        if (index < 0) {
            return;
        }
        steps.remove(index);
        fireEvent(new WizardStepSetChangedEvent(this));
        if (step == activeStep) {
            activeStep = null;
            if (!steps.isEmpty()) {
                activateStep(steps.get(Math.max(0, index - 1)));
                return;
            }
            contentPanel.setContent(null);
        }
        updateControls();
    }

    public List<WizardStep> getSteps() {
        return new ArrayList<>(steps);
    }

    public boolean isActive(WizardStep step) {
        return step != null && step == activeStep;
    }

    /** Shows {@code step} without asking the active step. */
    public void activateStep(WizardStep step) {
        if (!steps.contains(step)) {
            return;
        }
        activeStep = step;
        contentPanel.setContent(step.getContent());
        updateControls();
        fireEvent(new WizardStepActivationEvent(this, step));
        step.onActivate();
    }

    /** Goes to the next step if there is one and the active step agrees. */
    public void next() {
        int index = steps.indexOf(activeStep);
        if (index >= 0 && index < steps.size() - 1 && activeStep.onAdvance()) {
            // onAdvance may change the steps that follow, so the position is read again
            int current = steps.indexOf(activeStep);
            if (current >= 0 && current < steps.size() - 1) {
                activateStep(steps.get(current + 1));
            }
        }
    }

    /** Goes to the previous step if there is one and the active step agrees. */
    public void back() {
        int index = steps.indexOf(activeStep);
        if (index > 0 && activeStep.onBack()) {
            activateStep(steps.get(index - 1));
        }
    }

    /** Completes the wizard on its last step if that step agrees. */
    public void finish() {
        if (isLastStep(activeStep) && activeStep.onAdvance()) {
            fireEvent(new WizardCompletedEvent(this));
        }
    }

    public void cancel() {
        fireEvent(new WizardCancelledEvent(this));
    }

    /**
     * Goes to a step from the step list: backward steps are shown at once, forward ones are reached
     * by going next as long as the steps on the way agree.
     */
    protected void goTo(WizardStep step) {
        int target = steps.indexOf(step);
        int index = steps.indexOf(activeStep);
        if (target < index) {
            activateStep(step);
        }
        while (index >= 0 && index < target) {
            next();
            int reached = steps.indexOf(activeStep);
            if (reached <= index) {
                break;
            }
            index = reached;
            target = steps.indexOf(step);
        }
    }

    public Button getNextButton() {
        return nextButton;
    }

    public Button getBackButton() {
        return backButton;
    }

    public Button getFinishButton() {
        return finishButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    private boolean isLastStep(WizardStep step) {
        return !steps.isEmpty() && steps.get(steps.size() - 1) == step;
    }

    private void updateControls() {
        int index = steps.indexOf(activeStep);
        backButton.setEnabled(index > 0);
        nextButton.setEnabled(index >= 0 && index < steps.size() - 1);
        finishButton.setEnabled(index >= 0 && isLastStep(activeStep));

        header.removeAllComponents();
        for (int i = 0; i < steps.size(); i++) {
            WizardStep step = steps.get(i);
            if (compact && step != activeStep) {
                continue;
            }
            String caption = (i + 1) + ". " + step.getCaption();
            Component item;
            if (currentLinkMode == LinkMode.ALL && step != activeStep) {
                Button link = new Button(caption, e -> goTo(step));
                link.addStyleName(ValoTheme.BUTTON_LINK);
                item = link;
            } else {
                item = new Label(caption);
            }
            item.addStyleName(step == activeStep ? "current" : i < index ? "completed" : "upcoming");
            header.addComponent(item);
        }
    }
}
