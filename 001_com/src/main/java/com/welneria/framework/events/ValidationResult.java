package com.welneria.framework.events;

/**
 * A failed validation: the message to show and the attribute to highlight.
 */
public class ValidationResult {

    private final String message;
    private final String attribute;

    public ValidationResult(String message, String attribute) {
        this.message = message;
        this.attribute = attribute;
    }

    public String getMessage() {
        return message;
    }

    public String getAttribute() {
        return attribute;
    }
}
