/*
 * Date-time field whose display format and style follow its resolution, and which marks
 * near-identical value changes as not user-originated.
 */
package com.torrenex.web.common.widgets;

import com.vaadin.shared.ui.datefield.DateTimeResolution;
import com.vaadin.ui.DateTimeField;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.jetbrains.annotations.NotNull;

public class NarrowDateTimeField extends DateTimeField {
    public static final String DATE_FORMAT = "yy-MM-dd";
    public static final String TIME_FORMAT = "HH:mm:ss";

    public static final String DATE_TIME_SECOND_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;
    public static final String DATE_TIME_MINUTE_FORMAT = DATE_FORMAT + " " + "HH:mm";

    @Override
    protected boolean setValue(LocalDateTime value, boolean userOriginated) {
        return setValueSilently(value, userOriginated);
    }

    /**
     * A value at most one resolution unit away from the current value is always set with the flag false.
     */
    protected boolean setValueSilently(LocalDateTime value, boolean userOriginated) {
        LocalDateTime current = getValue();
        // between truncates, so at MINUTE resolution 10:15:00 to 10:16:59 counts as 1 and forces
        // the flag false, while 10:15 to 10:17 counts as 2 and keeps the caller's flag; a null on
        // either side skips the check.
        if (current != null && value != null && Math.abs(resolutionUnit().between(current, value)) <= 1L) {
            return super.setValue(value, false);
        }
        return super.setValue(value, userOriginated);
    }

    public void applyResolution(DateTimeResolution resolution) {
        // Calls super because setResolution here delegates back to this method and would recurse.
        super.setResolution(resolution);
        // Only SECOND gets the seconds format; every other resolution gets the minutes format.
        if (resolution == DateTimeResolution.SECOND) {
            setStyleName("narrow-second");
            setDateFormat(DATE_TIME_SECOND_FORMAT);
        } else {
            setStyleName("narrow-minute");
            setDateFormat(DATE_TIME_MINUTE_FORMAT);
        }
    }

    @Override
    public void setResolution(DateTimeResolution resolution) {
        applyResolution(resolution);
    }

    @NotNull
    private ChronoUnit resolutionUnit() {
        switch (getResolution()) {
            case SECOND:
                return ChronoUnit.SECONDS;
            case MINUTE:
                return ChronoUnit.MINUTES;
            case HOUR:
                return ChronoUnit.HOURS;
            case DAY:
                return ChronoUnit.DAYS;
            case MONTH:
                return ChronoUnit.MONTHS;
            case YEAR:
                return ChronoUnit.YEARS;
            default:
                // Reached only for a resolution constant not listed above, naming it in the
                // message.
                throw new IllegalStateException(getResolution().name());
        }
    }
}
