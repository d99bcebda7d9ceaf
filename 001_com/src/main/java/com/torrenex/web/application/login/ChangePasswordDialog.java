/*
 * Dialog that forces a password change: its content form edits the application's current user, and
 * once the step validates, the mustChangePassword flag is cleared and the user is saved.
 */
package com.torrenex.web.application.login;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.AbstractFieldWizardStep;
import com.torrenex.web.common.form.AbstractForm;
import com.vaadin.ui.Notification;

public class ChangePasswordDialog extends AbstractFieldWizardStep
{
    public ChangePasswordDialog()
    {
        initWindow();
    }
    
    @Override
    protected String getTitle()
    {
        return "Change Password";
    }

    @Override
    protected AbstractForm createContentField()
    {
        return new ChangePasswordForm(this,
                TorrenexApplication.getInstance().getUser());
    }
    
    @Override
    protected DialogHeader getHeader()
    {
        return new DialogHeader("change_password.svg", "Change your password.",
                "Your initial password has to be changed to a personal "
                        + "password. Please enter your new password now.");
    }
    
    @Override
    protected void onValidated()
    {
        // The base step's validation handling runs first, before the flag is cleared and the user
        // is persisted.
        super.onValidated();
        getApp().getUser().setMustChangePassword(false);
        // The confirmation appears only when saveUser reports success; on false no message is
        // shown, although the flag was already cleared on the user object.
        if (getApp().saveUser())
        {
            Notification.show("Your password was changed.");
        }
    }
}
