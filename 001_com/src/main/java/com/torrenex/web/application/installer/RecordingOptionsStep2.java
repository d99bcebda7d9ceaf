package com.torrenex.web.application.installer;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.selector.wizard.AbstractListWizardStep;
import com.torrenex.web.common.selector.wizard.BaseSelector;
import com.torrenex.web.config.recording.GroupSelector;

import java.util.ArrayList;
import java.util.List;

public class RecordingOptionsStep2 extends AbstractListWizardStep<GroupConfig, BaseSelector> {
    private GroupConfig configBean;

    public RecordingOptionsStep2(GroupConfig bean) {
        configBean = bean;
        // initialize runs after configBean is set, so getSelectorBean already returns the bean
        // when the base class asks for it.
        initialize();
    }

    @Override
    protected int getMinBrowserWidth() {
        // Width floor in pixels for this wizard.
        return 900;
    }

    @Override
    protected void addOptions(List<BaseSelector> selectors, SelectionHost selectionHost) {
        List<BaseSelector> sources = new ArrayList<>();
        // Selectors are collected in a separate list first so each can be given the selection host
        // before it joins the shared list.
        GroupSelector.addSelectorItems(sources, true);
        for (BaseSelector selector : sources) {
            selector.setSelectionHost(selectionHost);
            selectors.add(selector);
        }
    }

    protected GroupConfig finishSteps() {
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
     * The selectors edit the same GroupConfig instance that finishSteps returns; no copy is made.
     */
    @Override
    protected Bean getSelectorBean() {
        return finishSteps();
    }
}
