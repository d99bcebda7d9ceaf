/*
 * Settings step that shows a TriggerSelector for the current group config. The selector is built
 * when content is created and its grid is refreshed on each activation. Advancing is refused while
 * validation fails, and on completion the selector is saved.
 */
package com.torrenex.web.config.recording.form;

import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.web.common.selector.AbstractSelectorItem;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.config.recording.thresholds.ThresholdsTab;
import com.vaadin.ui.Component;

public class TriggerSettingsPanel extends AbstractSelectorItem<GroupConfig> {

    public static final String CAPTION = "Triggers";
    public static final String SETTINGS_ID = "triggerSettings";

    /**
     * Null until createContent runs; onActivate, onAdvance and complete use it without a null
     * check.
     */
    private TriggerSelector selector;
    private ThresholdsTab thresholdsTab;

    public TriggerSettingsPanel(ThresholdsTab thresholdsTab) {
        super();
        this.thresholdsTab = thresholdsTab;
    }

    @Override
    protected Component createContent() {
        this.selector = new TriggerSelector(getCurrentBean(), this.thresholdsTab);
        return this.selector;
    }

    @Override
    public String getCaption() {
        return CAPTION;
    }

    @Override
    public void onActivate() {
        super.onActivate();

        ((SelectorGrid<Trigger>) this.selector.getGrid()).getDataProvider().refreshAll();
    }

    @Override
    public boolean onAdvance() {
        // Short-circuits: the selector is validated, and its error shown, only if the superclass
        // allows advancing.
        return super.onAdvance() && this.selector.validate();
    }

    @Override
    public void complete() {
        super.complete();

        // Commits the selector, which writes the trigger list into the group
        // config if it was modified.
        this.selector.save();
    }

    @Override
    public String getStepName() {
        return SETTINGS_ID;
    }

}
