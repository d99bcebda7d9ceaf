/*
 * Single-field edit form for a license key: a required text area bound to the item's key text,
 * shown in a 50em dialog, whose validator is given the owning selector's current key texts.
 */
package com.torrenex.web.config.license;

import com.torrenex.data.user.LicenseKey;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.TextArea;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class LicenseKeyEditor extends AbstractEditForm<LicenseKey>
{
    public static final String KEY_TEXT_PROPERTY = "keyText";
    private LicenseSelector selector;

    public LicenseKeyEditor(LicenseSelector selector)
    {
        this.selector = selector;
    }

    @Override
    protected void createFields()
    {
        TextArea textArea = createTextArea();
        bindField(textArea, (ValueProvider<LicenseKey, String>& Serializable)(bean) -> bean.getKeyText(),
                (Setter<LicenseKey, String>& Serializable)(bean, value) -> bean.setKeyText(value));
    }

    @NotNull
    private TextArea createTextArea()
    {
        // The supplier is called on each validation, so parsing sees the selector's list as it is
        // at that moment, not as it was when the form was built.
        TextArea textArea = LicenseKeyFields.createKeyField(KEY_TEXT_PROPERTY, () -> selector.getAllKeyTexts());
        return textArea;
    }

    @Override
    public String getDialogWidth()
    {
        return "50em";
    }

}
