/*
 * Vaadin LoginForm whose submit forwards the entered username and password to LoginPanel.login and
 * which lays its fields out in a compact vertical layout; in guest mode both fields are prefilled
 * with the guest credentials.
 */
package com.torrenex.web.application.login;

import com.torrenex.web.application.main.LoginPanel;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.LoginForm;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class DirectLoginForm extends LoginForm
{
    /**
     * Fixed id on the login button so it can be located by id.
     */
    public static final String LOGIN_BUTTON_ID = "login";
    private boolean guestMode;

    public DirectLoginForm(LoginPanel loginPanel, boolean guestMode)
    {
        this.guestMode = guestMode;
        // The intersection cast makes the listener Serializable; the parameters are read by the
        // names the base LoginForm gives its fields, "username" and "password".
        addLoginListener((LoginListener & Serializable) (LoginEvent event) ->
        {
            loginPanel.login(event.getLoginParameter("username"),
                    event.getLoginParameter("password"));
        });
    }
    
    @Override
    protected Component createContent(TextField userNameField,
            PasswordField passwordField, Button loginButton)
    {
        VerticalLayout loginLayout = new CompactLayout();
        loginLayout.setMargin(UiUtils.TOP_MARGIN);
        loginLayout.addStyleName("small-margin");
        // The prefill happens before the field is added, and the user can still overwrite it.
        if (guestMode)
        {
            userNameField.setValue("guest");
        }
        loginLayout.addComponent(userNameField);
        if (guestMode)
        {
            passwordField.setValue("guest");
        }
        loginLayout.addComponent(passwordField);
        loginLayout.addComponent(new Spacer().asSmallText());
        loginLayout.addComponent(loginButton);
        return loginLayout;
    }
    
    @Override
    protected Button createLoginButton()
    {
        Button button = super.createLoginButton();
        button.setId(LOGIN_BUTTON_ID);
        return button;
    }
}
