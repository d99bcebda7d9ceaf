package com.torrenex.vaadin;

/**
 * A field that must be filled in. A form binding it shows {@link #getRequiredError()} when it is
 * empty; a null error makes the field optional.
 */
public interface RequiredField {

    String getRequiredError();
}
