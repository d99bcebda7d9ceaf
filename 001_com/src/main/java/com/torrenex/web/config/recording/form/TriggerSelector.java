/*
 * Grid selector for a group config's triggers. It offers one add-menu entry per TriggerKind,
 * inline edit forms, manual ordering, and buttons for adding and saving trigger sets. Items are
 * loaded from the group's trigger settings and written back only when the selector reports a
 * change, after which the group is marked modified. Each row shows the kind's icon and the
 * description with ${type:id} placeholders resolved. A row is also flagged when a threshold
 * trigger's threshold is not among the thresholds tab's thresholds, and validate uses the same
 * check to refuse the step. A double click on the Enabled column toggles the selected triggers.
 */
package com.torrenex.web.config.recording.form;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.selector.edit.EditFormBase;
import com.torrenex.web.common.selector.grid.DragDropSelector;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.toolbarkit.ToolbarMenuButton;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.torrenex.web.common.widgets.ErrorLabel;
import com.torrenex.web.common.widgets.ErrorLabel.ErrorStyle;
import com.torrenex.web.common.widgets.IconHtml;
import com.torrenex.web.common.widgets.IconStyle;
import com.torrenex.web.config.recording.thresholds.ThresholdsTab;
import com.vaadin.data.ValueProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TriggerSelector extends DragDropSelector<Trigger, TriggerKind> {

    public static final String SELECTOR_ID = "triggerSelector";

    /**
     * Group 1 is a lowercase type and group 2 is an id running up to the closing brace. For
     * example, "${ti:abc}" gives type "ti" and id "abc", while "${Ti:abc}" does not match at all.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([a-z]+):([^}]+)}");

    private GroupConfig groupConfig;
    private ThresholdsTab thresholdsTab;
    /**
     * Created in configureGrid and read by decorateToolbar, so the toolbar relies on the grid
     * being configured first.
     */
    private TriggerSetSelector setSelector;
    /**
     * Created in decorateTop, and validate writes to it, so validate needs the top panel to be
     * built first.
     */
    private ErrorLabel errorLabel;

    private Grid.Column<Trigger, String> triggerColumn;
    private Grid.Column<Trigger, String> enabledColumn;

    public TriggerSelector(GroupConfig groupConfig, ThresholdsTab thresholdsTab) {
        super();
        this.groupConfig = groupConfig;
        this.thresholdsTab = thresholdsTab;
        // groupConfig and thresholdsTab are assigned before initSelector builds the selector,
        // because the overrides below read them.
        initSelector();
    }

    /**
     * Stops at the first threshold trigger whose threshold is missing and shows the error. An
     * empty list, or one with no such trigger, hides the label and returns true.
     */
    public boolean validate() {
        for (Trigger t: getBeanList()) {
            if (isMissingThreshold(t)) {
                errorLabel.setVisible(true);
                errorLabel.setValue("There are threshold triggers with missing thresholds. Please remove them or select other thresholds for them.");
                return false;
            }
        }

        errorLabel.setVisible(false);
        return true;
    }

    public ThresholdsTab getThresholdsTab() {
        return thresholdsTab;
    }

    @Override
    protected com.vaadin.ui.Grid.Column<Trigger, ?> getSortColumn() {
        return triggerColumn;
    }

    @Override
    public String getSelectorId() {
        return SELECTOR_ID;
    }

    @Override
    protected Trigger getSelectedItem(TriggerKind model) {
        // A new trigger of the chosen kind, created by that kind's TriggerType.
        return model.createTrigger();
    }

    @Override
    protected EditFormBase<Trigger> createEditForm(TriggerKind model) {
        return model.createPanel();
    }

    @Override
    protected TriggerKind toSelectorKey(Trigger t) {
        // Throws a RuntimeException for a trigger whose type has no TriggerKind.
        return TriggerKind.fromType(t.getTriggerType());
    }

    @Override
    protected Collection<? extends Trigger> loadItems() {
        return groupConfig.getTriggerSettings().getTriggers();
    }

    @Override
    protected void saveItems(List<Trigger> items) throws RemoteException {
        // Only when a change is pending is the list stored, and it is stored as a new ArrayList.
        // The group config then holds its own list, not the selector's.
        if (isNotifying()) {
            groupConfig.getTriggerSettings().setTriggers(new ArrayList<>(getBeanList()));
            // the group's own flag tells the group list that the edited group needs applying
            groupConfig.modified();
        }
    }

    @Override
    public Class<Trigger> getItemClass() {
        return Trigger.class;
    }

    @Override
    public String getItemName(boolean plural) {
        return plural ? "triggers" : "trigger";
    }

    @Override
    protected boolean allowManualOrdering() {
        return true;
    }

    @Override
    protected void decorateToolbar(ToolbarPanel toolbar) {
        super.decorateToolbar(toolbar);
        toolbar.finish();
        toolbar.addToolbarButton(this.setSelector.getAddAction());
        toolbar.addToolbarButton(this.setSelector.getSaveAction());
    }

    @Override
    protected void configureGrid(SelectorGrid<Trigger> grid) {
        super.configureGrid(grid);

        // The trigger column takes all spare width and is also the sort column. The enabled column
        // has a fixed width, and its cell style follows each trigger's enabled state.
        this.triggerColumn = grid.addColumn((Serializable & ValueProvider<Trigger, String>)(t) -> getDescriptionHtml(t), new HtmlRenderer()).setCaption("Trigger").setExpandRatio(1);
        this.enabledColumn = grid.addColumn((Serializable & ValueProvider<Trigger, String>)(t) -> getEnabledHtml(t), new HtmlRenderer()).setCaption("Enabled").setWidth(80).setStyleGenerator((Serializable & StyleGenerator<Trigger>) (t) -> getCheckStyle(t.isEnabled()));

        // The set support is tied to this selector, and its add and save actions become toolbar
        // buttons in decorateToolbar.
        this.setSelector = new TriggerSetSelector(this);
    }

    @Override
    protected boolean isActionsInline() {
        return true;
    }

    @Override
    protected void addToolbarActions(ToolbarMenuButton addMenu) {
        for (TriggerKind k: TriggerKind.values()) {
            // k is captured per iteration, so each menu entry opens the editor for its own kind.
            addMenu.addMenuItem(k.toString(), k.getIcon(), (Serializable & MenuBar.Command) (menuItem) -> openEditor(k));
        }
    }

    private String getDescriptionHtml(Trigger trigger) {
        StringBuilder html = new StringBuilder();

        // Throws for a trigger type that has no kind, as fromType does.
        TriggerKind kind = TriggerKind.fromType(trigger.getTriggerType());

        boolean missingThreshold = isMissingThreshold(trigger);
        // When the threshold is missing, the kind icon is drawn in the error style and an error
        // prefix is put ahead of the description.
        html.append(IconHtml.toHtml(kind.getIcon(), missingThreshold ? IconStyle.ERROR : IconStyle.NONE));
        if (missingThreshold) {
            html.append("[ERROR: Threshold not found] ");
        }
        String description = resolvePlaceholders(trigger.getDescription());
        NameFormatter.append(html, description, false, false);

        return HtmlUtils.cellHtml(html.toString(), true);
    }

    private String getEnabledHtml(Trigger trigger) {
        // The icon is the same for every row; the enabled state shows only through the cell style
        // generated in configureGrid.
        return IconHtml.toHtml(VaadinIcons.CIRCLE, IconStyle.CENTERED, IconStyle.BASE_HEIGHT);
    }

    /**
     * A threshold trigger counts as found when some threshold has an equal telemetry identifier
     * and a matching custom name. Any other trigger is never reported missing. A trigger is
     * reported missing when no threshold matches, including when the thresholds tab lists none.
     */
    private boolean isMissingThreshold(Trigger t) {
        if (t instanceof ThresholdTrigger) {
            ThresholdIdentifier identifier = ((ThresholdTrigger)t).getThresholdIdentifier();
            for (Threshold threshold: this.thresholdsTab.getThresholds()) {
                if (threshold.getTelemetryIdentifier().equals(identifier.getTelemetryIdentifier()) &&
                        valuesMatch(threshold.getCustomName().getUsedValue(), identifier.getCustomName())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Treats null as the empty string, so a null custom name matches an empty one: null and ""
     * match, while null and "x" do not.
     */
    private boolean valuesMatch(String v1orNull, String v2orNull) {
        String v1 = v1orNull == null ? "" : v1orNull;
        String v2 = v2orNull == null ? "" : v2orNull;
        return v1.equals(v2);
    }

    // Replaces ${type:id} placeholders; unresolvable ones are left as they are
    private String resolvePlaceholders(String description) {
        StringBuffer sb = new StringBuffer();
        Matcher m = PLACEHOLDER_PATTERN.matcher(description);
        // A placeholder that resolves to null gets no appendReplacement call. Its text therefore
        // stays in the unconsumed input, and the next appendReplacement or appendTail copies it
        // unchanged. For "${ti:a} ${zz:b}", only the first placeholder can be replaced, and
        // "${zz:b}" stays as written.
        while (m.find()) {
            String value = resolvePlaceholder(m.group(1), m.group(2));
            if (value != null) {
                // quoteReplacement makes any $ or backslash in the resolved name literal, so they
                // are not read as group references.
                m.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String resolvePlaceholder(String type, String id) {
        // Only the "ti" type is resolved, by looking the id up among the application's telemetry
        // types. Other types and unknown ids return null, and the placeholder is kept as written.
        if (type.equals("ti")) {
            TelemetryType t = getApplicationContext().getTelemetryTypes().get(id);
            if (t != null) {
                return t.getName();
            }
        }
        return null;
    }

    /**
     * A double click on the Enabled column switches the trigger on or off; other columns edit it.
     */
    @Override
    protected void onColumnClick(Grid.Column<Trigger, ?> column) {
        if (column == enabledColumn) {
            toggleEnabled(getSelected());
        } else {
            super.onColumnClick(column);
        }
    }

    /**
     * enable becomes true if any selected trigger is disabled, and then every trigger is set to
     * that value. So one enabled and one disabled trigger both end up enabled, and all-enabled
     * triggers all end up disabled. Only triggers that actually change are refreshed and fire a
     * change, once per trigger. An empty set does nothing.
     */
    protected void toggleEnabled(Set<Trigger> triggers) {
        boolean enable = false;
        for (Trigger t: triggers) {
            enable |= !t.isEnabled();
        }

        for (Trigger t: triggers) {
            if (t.isEnabled() != enable) {
                t.setEnabled(enable);
                getDataContainer().refreshItem(t);
                fireChanged();
            }
        }
    }

    @Override
    public void setParent(HasComponents parent) {
        super.setParent(parent);
        // A null parent means the selector is being detached, so rows are refreshed only when it
        // is attached.
        if (parent != null) {
            getDataContainer().refreshAll();
        }
    }

    @Override
    protected void decorateTop(VerticalLayout panel) {
        super.decorateTop(panel);
        
        this.errorLabel = new ErrorLabel(ErrorStyle.FORM);
        panel.addComponent(this.errorLabel);
        // Hidden until validate finds a missing threshold.
        this.errorLabel.setVisible(false);
    }
}
