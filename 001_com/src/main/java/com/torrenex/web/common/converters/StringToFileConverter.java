/*
 * Binds a text field to a File, with the nullText given at construction standing for a null file
 * in both directions.
 */
package com.torrenex.web.common.converters;

import com.torrenex.agent.base.util.common.lang.text.StringUtils;
import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;

import java.io.File;

public class StringToFileConverter implements Converter<String, File> {
    private String nullText;

    public StringToFileConverter(String nullText) {
        this.nullText = nullText;
    }

    @Override
    public Result<File> convertToModel(String value, ValueContext context) {
        return Result.ok(StringUtils.equalsOrEmpty(value, this.nullText) ? null : new File(value));
    }

    @Override
    public String convertToPresentation(File f, ValueContext context) {
        // A relative entry such as "logs" comes back as an absolute path resolved against the
        // working directory.
        return f == null ? nullText : f.getAbsolutePath();
    }
}
