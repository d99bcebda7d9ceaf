/*
 * A text area that stores a required-field error message, returned through the RequiredField
 * getter, and a String validator that starts as one that always passes. Both values are only
 * stored and returned here. The message comes from the constructor and can be replaced later.
 */
package com.torrenex.web.common.form;

import com.torrenex.vaadin.RequiredField;
import com.vaadin.data.Validator;
import com.vaadin.ui.TextArea;

import org.jetbrains.annotations.NotNull;

public class RequiredTextArea2 extends TextArea implements RequiredField {

    private String requiredError;
    /**
     * Defaults to a validator that accepts every value.
     */
    private Validator<String> defaultValidator = Validator.alwaysPass();

    public RequiredTextArea2(String caption, String requiredError) {
        super(caption);
        this.requiredError = requiredError;
    }

    public void setRequiredError(String requiredError) {
        this.requiredError = requiredError;
    }

    @Override
    public String getRequiredError() {
        return requiredError;
    }

    /**
     * Sets the default validator. The default is to always pass.
     * 
     * @param defaultValidator
     *            The default validator
     */
    public void setDefaultValidator(@NotNull Validator<String> defaultValidator) {
        this.defaultValidator = defaultValidator;
    }

    public Validator<String> getDefaultValidator() {
        return defaultValidator;
    }

}
