/*
 * Full-size login screen: a welcome header, a DirectLoginForm and an error label stacked in a
 * fixed-width column between vertical spacers. The form calls back into login, which authenticates
 * through the application, opens a ChangePasswordDialog when the user must change their password,
 * and routes failures either to the error label or to the application's connection error display.
 */
package com.torrenex.web.application.main;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.login.ChangePasswordDialog;
import com.torrenex.web.application.login.DirectLoginForm;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.ErrorLabel;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;

import javax.security.auth.login.FailedLoginException;

public class LoginPanel extends FullSizePanel
{
    public static final String LOGIN_PANEL_ID = "loginPanel";
    public static final String ERROR_MESSAGE_LABEL_ID = "errorMessageLabel";

    private ErrorLabel errorMessage;
    private Component loginForm;

    public LoginPanel()
    {
        setId(LOGIN_PANEL_ID);
        Spacer.addVerticalSpacer(this);
        addComponent(buildLayout());
        Spacer.addVerticalSpacer(this);
    }

    private VerticalLayout buildLayout()
    {
        VerticalLayout panel = new VerticalLayout();
        panel.setWidth("420px");
        panel.addStyleName("login-panel");

        VerticalLayout labels = new CompactLayout();
        Label headerLabel = new Label("Welcome to Torrenex");
        headerLabel.setStyleName("welcome-header-label");
        labels.addComponent(headerLabel);
        labels.addComponent(new Label("Please log in to your account"));
        panel.addComponent(labels);
        
        // Demo mode puts the form in guest mode, which prefills guest credentials.
        loginForm = new DirectLoginForm(this, TorrenexApplication.getInstance().isDemoMode());
        panel.addComponent(loginForm);
        
        errorMessage = new ErrorLabel(ErrorLabel.ErrorStyle.IMPORTANT);
        errorMessage.setId(ERROR_MESSAGE_LABEL_ID);
        errorMessage.setWidthFull();
        panel.addComponent(errorMessage);
        return panel;
    }

    public void login(String loginName, String password)
    {
        try
        {
            TorrenexApplication app = TorrenexApplication.getInstance();
            app.login(loginName, password);
            // Checked only after a successful login, so getUser is the user who just logged in.
            if (app.getUser().isMustChangePassword())
            {
                new ChangePasswordDialog().open();
            }
            // The error text is cleared on success, also when the password dialog has been opened.
            errorMessage.setValue("");
        }
        catch (FailedLoginException e)
        {
            // Only a FailedLoginException reaches the label, shown as "Login Failed: " followed by
            // the exception message.
            errorMessage.setValue("Login Failed: " + e.getMessage());
        }
        catch (RemoteException e)
        {
            TorrenexApplication.showConnectionError(e);
        }
        catch (Throwable e)
        {
            // Any other error is printed and also shown as a connection error, so no exception
            // escapes the login callback.
            e.printStackTrace();
            TorrenexApplication.showConnectionError(e);
        }
    }
}
