package org.vaadin.addons.vaadinintltelinput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.flow.server.VaadinService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IntlTelInputFieldTest {

    @AfterEach
    void noCurrentService() {
        VaadinService.setCurrent(null);
    }

    @Test
    void itiChangeValidatesTheNumber() {
        IntlTelInputExample.serviceWithBundle();
        IntlTelInputField field = new IntlTelInputField();

        IntlTelInputExample.itiChange(field, "+41441234567", true, null);
        assertEquals("+41441234567", field.getValue());
        assertEquals("ch", field.getSelectedCountryIso2());
        assertFalse(field.isInvalid());

        IntlTelInputExample.itiChange(field, "+41441", false, "TOO_SHORT");
        assertEquals("", field.getValue());
        assertTrue(field.isInvalid());
        assertEquals("The phone number is too short", field.getErrorMessage());

        IntlTelInputExample.itiChange(field, "+41abc", false, null);
        assertTrue(field.isInvalid());
        assertEquals("Invalid phone number", field.getErrorMessage());
    }
}
