/*
 * Converts text to an array of a fixed element type and back through ValueParser, passing on the
 * element type and strict flag given at construction.
 */
package com.torrenex.web.common.converters;

import com.zendeno.mbean.ConversionException;
import com.zendeno.mbean.ValueParser;
import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;

public class StringToArrayConverter implements Converter<String, Object[]> {
    private Class elementType;
    private boolean strict;

    public StringToArrayConverter(Class elementType, boolean strict) {
        this.elementType = elementType;
        this.strict = strict;
    }

    @Override
    public Result<Object[]> convertToModel(String value, ValueContext context) {
        try {
            // A parse failure becomes an error result with the exception's message instead of
            // being thrown.
            return Result.ok(ValueParser.parseArray(value, elementType, strict));
        } catch (ConversionException ex) {
            return Result.error(ex.getMessage());
        }
    }

    @Override
    public String convertToPresentation(Object[] object, ValueContext context) {
        try {
            return ValueParser.join(object);
        } catch (ConversionException ex) {
            // Presentation has no error result, so a failed join shows as "<error>".
            return "<error>";
        }
    }
}
