package com.torrenex.vaadin.wizard;

import com.torrenex.vaadin.wizard.event.WizardCancelledEvent;
import com.torrenex.vaadin.wizard.event.WizardCompletedEvent;
import com.torrenex.vaadin.wizard.event.WizardProgressListener;
import com.torrenex.vaadin.wizard.event.WizardStepActivationEvent;
import com.torrenex.vaadin.wizard.event.WizardStepSetChangedEvent;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WizardTest {

    static class Step implements WizardStep {
        final String caption;
        boolean mayAdvance = true;
        boolean mayGoBack = true;

        Step(String caption) {
            this.caption = caption;
        }

        public String getCaption() { return caption; }
        public Component getContent() { return new Label(caption); }
        public boolean onAdvance() { return mayAdvance; }
        public boolean onBack() { return mayGoBack; }
        public void onActivate() { }
    }

    static class Recorder implements WizardProgressListener {
        final List<String> events = new ArrayList<>();

        public void activeStepChanged(WizardStepActivationEvent event) { events.add("activated " + event.getActivatedStep().getCaption()); }
        public void stepSetChanged(WizardStepSetChangedEvent event) { }
        public void wizardCompleted(WizardCompletedEvent event) { events.add("completed"); }
        public void wizardCancelled(WizardCancelledEvent event) { events.add("cancelled"); }
    }

    @Test
    void stepsAreLeftOnlyWhenTheActiveStepAgrees() {
        Wizard wizard = new Wizard();
        Recorder recorder = new Recorder();
        wizard.addListener(recorder);
        Step first = new Step("first");
        Step second = new Step("second");
        wizard.addStep(first);
        wizard.addStep(second);
        assertTrue(wizard.isActive(first));
        assertFalse(wizard.getBackButton().isEnabled());
        assertFalse(wizard.getFinishButton().isEnabled());

        first.mayAdvance = false;
        wizard.next();
        assertTrue(wizard.isActive(first));
        first.mayAdvance = true;
        wizard.next();
        assertTrue(wizard.isActive(second));
        assertFalse(wizard.getNextButton().isEnabled());
        assertTrue(wizard.getFinishButton().isEnabled());

        second.mayGoBack = false;
        wizard.back();
        assertTrue(wizard.isActive(second));

        second.mayAdvance = false;
        wizard.finish();
        second.mayAdvance = true;
        wizard.finish();
        assertEquals(List.of("activated first", "activated second", "completed"), recorder.events);
    }

    @Test
    void finishIsRefusedBeforeTheLastStepAndRemovingTheActiveStepActivatesThePreviousOne() {
        Wizard wizard = new Wizard();
        Recorder recorder = new Recorder();
        wizard.addListener(recorder);
        Step first = new Step("first");
        Step second = new Step("second");
        Step third = new Step("third");
        wizard.addStep(first);
        wizard.addStep(second);
        wizard.addStep(third);
        wizard.finish();
        assertFalse(recorder.events.contains("completed"));

        wizard.activateStep(second);
        wizard.removeStep(second);
        assertTrue(wizard.isActive(first));
        assertEquals(List.of(first, third), wizard.getSteps());
    }

    @Test
    void linksGoBackAtOnceButForwardOnlyThroughStepsThatAgree() {
        Wizard wizard = new Wizard();
        Step first = new Step("first");
        Step second = new Step("second");
        Step third = new Step("third");
        wizard.addStep(first);
        wizard.addStep(second);
        wizard.addStep(third);
        first.mayGoBack = false;
        second.mayAdvance = false;

        wizard.goTo(third);
        assertTrue(wizard.isActive(second));
        second.mayGoBack = false;
        wizard.goTo(first);
        assertTrue(wizard.isActive(first));
    }
}
