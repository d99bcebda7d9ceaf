/*
 * Converts text to a JMX ObjectName and back, keeping null as null in both directions.
 */
package com.torrenex.web.common.converters;

import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class StringToObjectNameConverter implements Converter<String, ObjectName> {
    @Override
    public Result<ObjectName> convertToModel(String value, ValueContext context) {
        try {
            // The null check is needed because the ObjectName constructor rejects null; malformed
            // syntax raises MalformedObjectNameException, whose message becomes the error result.
            return Result.ok(value == null ? null : new ObjectName(value));
        } catch (MalformedObjectNameException e) {
            return Result.error(e.getMessage());
        }
    }

    @Override
    public String convertToPresentation(ObjectName objectName, ValueContext context) {
        return objectName == null ? null : objectName.toString();
    }
}
