package com.torrenex.web.application.installer;

import com.torrenex.data.config.GroupConfig;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.selector.wizard.AbstractListWizardStep;
import com.torrenex.web.common.selector.wizard.WizardStep2;
import com.torrenex.web.common.wizard.ExtendedWizardStep;
import com.torrenex.web.config.recording.GroupSelector;

import java.util.ArrayList;
import java.util.List;

public class RecordingOptionsWizard extends AbstractListWizardStep<GroupConfig> {
    private GroupConfig configBean;

    public RecordingOptionsWizard(GroupConfig bean) {
        configBean = bean;
        // initWindow runs after configBean is set, so getSelectorBean already returns the bean
        // when the base class asks for it.
        initWindow();
    }

    @Override
    protected int getMinBrowserWidth() {
        // Width floor in pixels for this wizard.
        return 900;
    }

    @Override
    protected void addSteps(List<ExtendedWizardStep> steps, SelectionHost<GroupConfig> selectionHost) {
        List<WizardStep2<GroupConfig>> sources = new ArrayList<>();
        // Steps are collected in a separate list first so each can be given the selection host
        // before it joins the shared list.
        GroupSelector.addSelectorItems(sources, true);
        for (WizardStep2<GroupConfig> step : sources) {
            step.setHost(selectionHost);
            steps.add(step);
        }
    }

    protected GroupConfig getConfigBean() {
        return configBean;
    }

    @Override
    protected String getTitle() {
        return "Configure Recording Options";
    }

    @Override
    protected DialogHeader getHeader() {
        return new DialogHeader("recording_options.svg", "Configure recording options",
                "The recording options in this wizard will apply to all JVMs. " + "You can define VM groups with different recording options later on.");
    }

    @Override
    protected String getDefaultWidth() {
        return UiUtils.getResponsiveWidth(70);
    }

    @Override
    protected String getWizardHeight() {
        return UiUtils.getResponsiveHeight(70);
    }

    /**
     * The steps edit the same GroupConfig instance that getConfigBean returns; no copy is made.
     */
    @Override
    protected GroupConfig getSelectorBean() {
        return getConfigBean();
    }
}
