package com.welneria.framework.events;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {@link SimpleDateFormat} that may be shared between threads: formatting and parsing are
 * synchronized, as instances are kept in static fields.
 */
public class ExtendedDateFormat extends SimpleDateFormat {

    public ExtendedDateFormat(String pattern) {
        super(pattern);
    }

    @Override
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        return super.format(date, toAppendTo, pos);
    }

    @Override
    public synchronized Date parse(String text, ParsePosition pos) {
        return super.parse(text, pos);
    }
}
