/*
 * Binds a LocalDateTime field to a Date property, delegating both directions to
 * DateTimeConversions. Null passes through unchanged, and model conversion always returns an ok
 * result.
 */
package com.torrenex.web.common.converters;

import com.welneria.framework.events.DateTimeConversions;
import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;

import java.time.LocalDateTime;
import java.util.Date;

public class LocalDateTimeToDateConverter implements Converter<LocalDateTime, Date> {
    @Override
    public Result<Date> convertToModel(LocalDateTime value, ValueContext context) {
        return Result.ok(value != null ? DateTimeConversions.toDate(value) : null);
    }

    @Override
    public LocalDateTime convertToPresentation(Date value, ValueContext context) {
        return value != null ? DateTimeConversions.toLocalDateTime(value) : null;
    }
}
