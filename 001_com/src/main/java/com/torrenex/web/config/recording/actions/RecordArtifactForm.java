/*
 * Base form for actions that record data for a set time, adding a time amount and a time unit on
 * one row. The embedded flag chosen at construction decides in createFields whether the inherited
 * artifact fields are built. The time row is added in both cases, after any inherited fields.
 * Subclasses pass the flag up from their own constructors.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.data.config.triggers.TimeUnit;
import com.torrenex.data.config.triggers.actions.RecordArtifactAction;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.widgets.EnumShortNameSelect;

import org.jetbrains.annotations.NotNull;

public abstract class RecordArtifactForm<T extends RecordArtifactAction> extends ArtifactActionForm<T> {

    /**
     * Field id of the recording time; it is also the id passed when the time field is created.
     */
    public static final String TIME = "time";

    /**
     * Field id of the time unit select.
     */
    public static final String TIME_UNIT = "timeUnit";

    private boolean embedded;

    /**
     * The flag is fixed at construction because createFields reads it to decide whether the
     * inherited fields are added.
     */
    protected RecordArtifactForm(boolean embedded) {
        this.embedded = embedded;
    }

    @Override
    protected void createFields() {
        // the inherited fields are only built when the form is not embedded
        if (!embedded) {
            super.createFields();
        }
        startRow();
        // The integer converter sits between the field's entry and the action's time when values
        // are read and written.
        bindField(createTimeField(), RecordArtifactAction::getTime,
                RecordArtifactAction::setTime, IntegerField.INTEGER_CONVERTER);
        bindField(createTimeUnitField(), RecordArtifactAction::getTimeUnit, RecordArtifactAction::setTimeUnit);
        endRow();
    }

    @NotNull
    private EnumShortNameSelect<TimeUnit> createTimeUnitField() {
        // Passes null where the time field passes a caption, so the unit select gets none and sits
        // next to the time field on the same row.
        return createEnumField(TIME_UNIT, null, TimeUnit.class);
    }

    @NotNull
    private IntegerField createTimeField() {
        return createIntegerField(TIME, "Recording time", 3, "Please enter a recording time",
                "The time for which data is to be recorded. After that time, a data snapshot will be saved to the inbox.");
    }

    /**
     * Wider than other forms so the time and unit fit on one row.
     */
    @Override
    public String getDialogWidth() {
        return "45em";
    }

}
