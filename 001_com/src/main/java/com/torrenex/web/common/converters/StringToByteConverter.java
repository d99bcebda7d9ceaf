/*
 * Parses text into a Byte through Vaadin's number parsing and accepts only values that fit a byte
 * exactly.
 */
package com.torrenex.web.common.converters;

import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;
import com.vaadin.data.converter.AbstractStringToNumberConverter;

public class StringToByteConverter extends AbstractStringToNumberConverter<Byte> {

    public StringToByteConverter(String errorMessage) {
        super(null, errorMessage);
    }

    @Override
    public Result<Byte> convertToModel(String value, ValueContext context) {
        return convertToNumber(value, context).flatMap(parsed -> {
            Number number = parsed;
            if (number == null) {
                return Result.ok(null);
            } else {
                byte byteValue = number.byteValue();
                // A value passes only if narrowing loses nothing: 300 becomes 44 as a byte and
                // fails the long check, and 1.5 becomes 1 and fails the double check.
                if (byteValue == number.longValue() && byteValue == number.doubleValue()) {
                    return Result.ok(byteValue);
                } else {
                    return Result.error(getErrorMessage(context));
                }
            }
        });
    }
}
