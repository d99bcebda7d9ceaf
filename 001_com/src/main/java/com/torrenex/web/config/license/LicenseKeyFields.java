/*
 * Builds the license key text area used by the license forms and attaches a validator that accepts
 * the text only when LicenseKeys.parseKeys accepts it. An optional provider supplies the key texts
 * already present, which are fetched and passed to the parser each time validation runs.
 */
package com.torrenex.web.config.license;

import com.torrenex.license.LicenseKeys;
import com.torrenex.web.common.form.RequiredTextArea2;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueContext;

import java.io.Serializable;
import java.util.List;

public class LicenseKeyFields
{
    public static final String description = "Please enter one or more license keys";

    public static interface LicenseKeyProvider
    {
        List<String> getAllKeys();
    }

    public static RequiredTextArea2 createKeyField(String id)
    {
        // Without a provider, parseKeys receives null in place of the list of existing keys.
        return createKeyField(id, null);
    }

    public static RequiredTextArea2 createKeyField(String id, LicenseKeyProvider provider)
    {
        RequiredTextArea2 field = new RequiredTextArea2("License keys:", description);
        field.setId(id);
        field.setWidthFull();
        // Disabled fields are not validated
        field.setDefaultValidator((Validator<String>& Serializable)(String value,
                ValueContext context) ->
        {
            if (field.isEnabled())
            {
                try
                {
                    // The parsed list is discarded; only whether parsing throws matters, and the
                    // exception message becomes the error shown on the field.
                    LicenseKeys.parseKeys(value, provider == null ? null : provider.getAllKeys());
                }
                catch (IllegalArgumentException e)
                {
                    return ValidationResult.error(e.getMessage());
                }
            }
            return ValidationResult.ok();
        });
        return field;
    }

}
