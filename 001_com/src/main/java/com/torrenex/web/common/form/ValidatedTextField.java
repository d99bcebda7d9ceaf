package com.torrenex.web.common.form;

import com.vaadin.data.Validator;
import com.vaadin.ui.TextField;

import org.jetbrains.annotations.NotNull;

/**
 * Text field holding a default validator for callers to read; it starts as always-pass.
 */
public class ValidatedTextField extends TextField {

    private Validator<String> defaultValidator = Validator.alwaysPass();

    public ValidatedTextField() {
    }

    public ValidatedTextField(String caption) {
        super(caption);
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

    /**
     * Returns the always-pass validator until a different one is set.
     */
    public Validator<String> getDefaultValidator() {
        return defaultValidator;
    }

}
