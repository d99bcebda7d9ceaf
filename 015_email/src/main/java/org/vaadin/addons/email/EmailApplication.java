/*
 * Builds a Vaadin application whose main window holds a single Email component, configured with a
 * mail host, username and password before being shown.
 */
package org.vaadin.addons.email;

import com.vaadin.Application;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public class EmailApplication extends Application {
    
    @Override
    public void init() {
        Window mainWindow = new Window("Email Application");
        // The cast relies on the window's default content being a VerticalLayout.
        VerticalLayout layout = (VerticalLayout) mainWindow.getContent();                
        Email email = new Email(this);
        email.setEmailHost("set your host");
        email.setUsername("set your username");
        email.setPassword("set your password");
        layout.addComponent(email);
        // Registering the main window last means it is shown already holding the configured
        // component.
        setMainWindow(mainWindow);
    }
}
