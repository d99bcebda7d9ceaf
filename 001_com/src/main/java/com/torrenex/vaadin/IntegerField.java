package com.torrenex.vaadin;

import com.torrenex.vaadin.shared.IntegerFieldState;
import com.vaadin.data.Converter;
import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;
import com.vaadin.ui.TextField;

import java.util.function.Function;

/**
 * A text field for whole numbers. The browser side (IntegerFieldGWT) drops every character but
 * digits, and the minus sign if negatives are allowed. Bind it with {@link #INTEGER_CONVERTER} or
 * {@link #LONG_CONVERTER}: an empty field gives null, text that is no number an error.
 */
public class IntegerField extends TextField implements RequiredField {

    public static final Converter<String, Integer> INTEGER_CONVERTER = new NumberConverter<>(Integer::valueOf);
    public static final Converter<String, Long> LONG_CONVERTER = new NumberConverter<>(Long::valueOf);

    private String requiredError;

    public void setRequiredError(String requiredError) {
        this.requiredError = requiredError;
    }

    @Override
    public String getRequiredError() {
        return requiredError;
    }

    /** The number in the field; 0 when it is empty or holds no number. */
    public int getNumberValue() {
        try {
            return Integer.parseInt(getValue().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Makes the field wide enough for {@code columns} characters. */
    public void setColumns(int columns) {
        setWidth(columns, Unit.EM);
    }

    public void setAllowNegative(boolean allowNegative) {
        getState().allowNegative = allowNegative;
    }

    @Override
    protected IntegerFieldState getState() {
        return (IntegerFieldState) super.getState();
    }

    private static class NumberConverter<N extends Number> implements Converter<String, N> {

        private final Function<String, N> parser;

        NumberConverter(Function<String, N> parser) {
            this.parser = parser;
        }

        @Override
        public Result<N> convertToModel(String value, ValueContext context) {
            String text = value == null ? "" : value.trim();
            if (text.isEmpty()) {
                return Result.ok(null);
            }
            try {
                return Result.ok(parser.apply(text));
            } catch (NumberFormatException e) {
                return Result.error("Please enter a whole number");
            }
        }

        @Override
        public String convertToPresentation(N value, ValueContext context) {
            return value == null ? "" : value.toString();
        }
    }
}
