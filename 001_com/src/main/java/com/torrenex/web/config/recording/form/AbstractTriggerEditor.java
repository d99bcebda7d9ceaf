/*
 * Base edit form for triggers. It puts the inhibition time and its unit on one row and binds both
 * to the edited trigger. It then appends an action selector under the fields, and that selector
 * edits the same trigger's actions. On save, the superclass save runs first. The action selector's
 * edits are then committed, and the trigger is told its actions changed only if the selector had a
 * pending change.
 */
package com.torrenex.web.config.recording.form;

import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.config.triggers.Trigger.Interval;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.config.recording.actions.ActionSelector;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.EnumSet;

public abstract class AbstractTriggerEditor<T extends Trigger> extends AbstractEditForm<T> {

    public static final String COUNT = "count";
    /**
     * Identifiers passed as the first argument to the field factories below.
     */
    public static final String INHIBITION_TIME = "inhibitionTime";
    public static final String INHIBITION_INTERVAL = "inhibitionInterval";

    /**
     * Created in buildExtraContent, so it is null until the form content is built; onSaved reads
     * it without a null check.
     */
    private ActionSelector triggerDetails;

    protected AbstractTriggerEditor() {
        super();
    }

    @Override
    protected void buildExtraContent(VerticalLayout panel) {
        super.buildExtraContent(panel);

        // The action selector works on the same bean the form edits, so it must be built after
        // super.buildExtraContent has set up the bean.
        this.triggerDetails = new ActionSelector((Trigger) getBean());
        panel.addComponent(this.triggerDetails);
    }

    @Override
    public String getDialogWidth() {
        return "50em";
    }

    @Override
    protected void createFields() {
        // Time and unit share one row, under the time field's caption.
        startRow();

        // The lambdas are intersection-cast with Serializable so the bindings can be serialized
        // along with the form. The integer converter turns the field's text into the Integer the
        // setter receives.
        bindField(createInhibitionTimeField(),
                (Serializable & ValueProvider<T, Integer>) (bean) -> ((Trigger) bean).getInhibitionTime(),
                (Serializable & Setter<T, Integer>) (bean, value) -> ((Trigger) bean).setInhibitionTime(value),
                IntegerField.INTEGER_CONVERTER);
        // No converter is given because the enum select already yields an Interval value.
        bindField(createInhibitionIntervalField(),
                (Serializable & ValueProvider<T, Interval>) (bean) -> ((Trigger) bean).getInhibitionInterval(),
                (Serializable & Setter<T, Interval>) (bean, value) -> ((Trigger) bean).setInhibitionInterval(value)
                        );

        endRow();
    }

    private IntegerField createInhibitionTimeField() {
        return createIntegerField(INHIBITION_TIME, "Inhibition time", 3, "Enter an inhibition time", "After the trigger has fired, it will not fire again for the configured inhibition time.");
    }

    protected EnumShortNameSelect<Interval> createInhibitionIntervalField() {
        // The caption is null because this field shares the row under the inhibition time caption.
        // Only minutes, hours and days are offered as units.
        EnumShortNameSelect<Interval> field = createEnumField(INHIBITION_INTERVAL, null, EnumSet.of(Interval.MINUTE, Interval.HOUR, Interval.DAY));
        field.setCaptions(Interval.MULTIPLE_CAPTION_MAP);
        return field;
    }

    /**
     * The cast assumes the host's selector is a TriggerSelector; any other selector type causes a
     * ClassCastException.
     */
    protected TriggerSelector getSelector() {
        return (TriggerSelector) getHost().getSelector();
    }

    @Override
    public void onSaved() {
        super.onSaved();

        // isNotifying must be read before save, which would otherwise clear the flag and lose the
        // change notice.
        boolean actionsChanged = triggerDetails.isNotifying();
        triggerDetails.save();
        Trigger trigger = getBean();
        if (actionsChanged) {
            trigger.fireActionsChanged();
        }
    }
}
