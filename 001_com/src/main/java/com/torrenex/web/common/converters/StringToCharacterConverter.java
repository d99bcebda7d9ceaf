package com.torrenex.web.common.converters;

import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;

/**
 * Accepts exactly one character; anything else is a conversion error.
 */
public class StringToCharacterConverter implements Converter<String, Character> {
    @Override
    public Result<Character> convertToModel(String value, ValueContext context) {
        // A null value stays null, and an empty or longer string is rejected.
        if (value == null) {
            return Result.ok(null);
        } else if (value.length() == 1) {
            return Result.ok(value.charAt(0));
        } else {
            return Result.error("Could not convert '" + value + "' to java.lang.Character");
        }
    }

    @Override
    public String convertToPresentation(Character character, ValueContext context) {
        // A null character stays null, so a nullable field shows it as null.
        return character == null ? null : String.valueOf(character);
    }
}
