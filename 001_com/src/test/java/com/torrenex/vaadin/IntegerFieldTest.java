package com.torrenex.vaadin;

import com.vaadin.data.Result;
import com.vaadin.data.ValueContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IntegerFieldTest {

    private static <N> N model(Result<N> result) {
        return result.getOrThrow(AssertionError::new);
    }

    @Test
    void convertersParseNumbersAndTurnEmptyTextIntoNull() {
        ValueContext context = new ValueContext();
        assertEquals(-12, model(IntegerField.INTEGER_CONVERTER.convertToModel(" -12 ", context)));
        assertEquals(5_000_000_000L, model(IntegerField.LONG_CONVERTER.convertToModel("5000000000", context)));
        assertNull(model(IntegerField.INTEGER_CONVERTER.convertToModel("", context)));
        assertNull(model(IntegerField.LONG_CONVERTER.convertToModel(null, context)));
        assertEquals("", IntegerField.INTEGER_CONVERTER.convertToPresentation(null, context));
    }

    @Test
    void convertersRejectTextThatIsNoWholeNumber() {
        ValueContext context = new ValueContext();
        assertTrue(IntegerField.INTEGER_CONVERTER.convertToModel("12a", context).isError());
        assertTrue(IntegerField.INTEGER_CONVERTER.convertToModel("5000000000", context).isError());
        assertTrue(IntegerField.LONG_CONVERTER.convertToModel("1.5", context).isError());
    }
}
