/*
 * Parses text into a Short through Vaadin's number parsing, reading integers only and rejecting
 * values outside the short range.
 */
package com.torrenex.web.common.converters;

import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;
import com.vaadin.data.converter.AbstractStringToNumberConverter;

import java.text.NumberFormat;
import java.util.Locale;

public class StringToShortConverter extends AbstractStringToNumberConverter<Short> {

    public StringToShortConverter(String errorMessage) {
        super(null, errorMessage);
    }

    @Override
    protected NumberFormat getFormat(Locale locale) {
        // Integer-only parsing makes the format stop at the decimal separator, so no fractional
        // part reaches the range check below.
        NumberFormat format = super.getFormat(locale);
        format.setParseIntegerOnly(true);
        return format;
    }

    @Override
    public Result<Short> convertToModel(String value, ValueContext context) {
        return convertToNumber(value, context).flatMap(parsed -> {
            Number number = parsed;
            if (number == null) {
                return Result.ok(null);
            } else {
                short shortValue = number.shortValue();
                // Narrowing must lose nothing: 40000 becomes -25536 as a short, differs from its
                // long value, and yields the error message.
                if (shortValue == number.longValue()) {
                    return Result.ok(shortValue);
                } else {
                    return Result.error(getErrorMessage(context));
                }
            }
        });
    }
}
