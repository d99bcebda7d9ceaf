/*
 * Form bound to a User whose fields come from ChangePasswordHolder, with one extra validator that
 * refuses a new password equal to the current one by checking the typed value against the user's
 * stored hash.
 */
package com.torrenex.web.application.login;

import com.torrenex.data.user.User;
import com.torrenex.core.util.PasswordUtil;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.WizardStep2;
import com.torrenex.web.common.selector.Selector.SelectorAction;
import com.torrenex.web.config.admin.user.ChangePasswordHolder;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;

import java.io.Serializable;

public class ChangePasswordForm extends AbstractForm
{
    private User user;

    public ChangePasswordForm(WizardStep2 wizardStep, User user)
    {
        this.user = user;
        setController(wizardStep);
    }
    
    protected User getUser()
    {
        return user;
    }

    @Override
    protected void createFields()
    {
        // the new password is rejected if it matches the stored hash
        ChangePasswordHolder.bindFieldsValidated(SelectorAction.CREATE, false,
                this, (Validator<String> & Serializable) (value, context) ->
                {
                    // The typed value is compared with the stored hash rather than with a
                    // clear-text old password.
                    if (PasswordUtil.matches(value, user.getPasswordHash()))
                    {
                        return ValidationResult.error("The new password must be "
                                + "different from the old one");
                    }
                    return ValidationResult.ok();
                });
    }

    @Override
    protected Object getBean()
    {
        // Supplies the same User that was passed to the constructor as the form's bean.
        return getUser();
    }
}
