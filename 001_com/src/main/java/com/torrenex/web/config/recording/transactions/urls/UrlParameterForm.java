/*
 * Builds the edit form for a URL parameter naming element. It has four inputs, one per element
 * property, and each is bound through the base form's bindField to the element's matching getter
 * and setter. Together the parameter name, the value-only flag and the before and after texts
 * describe how a query parameter's value becomes text added to a name. Each input has a hover
 * description explaining its role.
 */
package com.torrenex.web.config.recording.transactions.urls;

import com.torrenex.agent.config.transactions.naming.UrlParameterElement;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TextField;

public class UrlParameterForm extends ElementForm<UrlParameterElement> {

    /**
     * These property keys are passed as the first argument to the field factories and identify
     * each input within the form.
     */
    public static final String PARAMETER_NAME = "parameterName";

    public static final String VALUE_ONLY = "valueOnly";

    public static final String TEXT_BEFORE = "textBefore";

    public static final String TEXT_AFTER = "textAfter";

    @Override
    protected void createFields() {
        bindField(
                createParameterNameField(),
                UrlParameterElement::getParameterName,
                UrlParameterElement::setParameterName);
        bindField(
                createValueOnlyCheckBox(),
                UrlParameterElement::isValueOnly,
                UrlParameterElement::setValueOnly);
        bindField(
                createTextBeforeField(),
                UrlParameterElement::getTextBefore,
                UrlParameterElement::setTextBefore);
        bindField(
                createTextAfterField(),
                UrlParameterElement::getTextAfter,
                UrlParameterElement::setTextAfter);
    }

    private TextField createParameterNameField() {
        // Of the three text fields, only this one also gets a third message argument; the before
        // and after fields pass just a key and a caption.
        TextField field = createTextField(PARAMETER_NAME, "Parameter name", "Please enter a parameter name");
        // The description is given ContentMode.HTML, so Vaadin renders the tooltip text as HTML
        // rather than as plain text.
        field.setDescription(
                "This is the name of a query parameter the occurs after the \"?\" sign in the URL",
                ContentMode.HTML);
        return field;
    }

    private CheckBox createValueOnlyCheckBox() {
        CheckBox box = createCheckBox(VALUE_ONLY, "Include only the parameter value");
        box.setDescription(
                "If selected, only the value of the parameter is appended to the name. "
                        + "Otherwise the parameter name and an equal sign are appended as well.",
                ContentMode.HTML);
        return box;
    }

    private TextField createTextBeforeField() {
        TextField field = createTextField(TEXT_BEFORE, "Text before:");
        field.setDescription(
                "If not empty, this text is prepended to the parameter string.", ContentMode.HTML);
        return field;
    }

    private TextField createTextAfterField() {
        TextField field = createTextField(TEXT_AFTER, "Text after:");
        field.setDescription(
                "If not empty, this text is appended to the parameter string.", ContentMode.HTML);
        return field;
    }

}
