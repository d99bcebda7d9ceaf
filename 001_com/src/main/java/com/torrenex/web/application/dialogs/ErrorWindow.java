/*
 * Full-page error view used when the server connection fails. showError replaces the current UI
 * content with this component and shows an error notification with the exception message. The
 * single centered button closes the current application and reloads the page at its current
 * location.
 */
package com.torrenex.web.application.dialogs;

import com.torrenex.web.TorrenexApplication;
import com.vaadin.server.Page;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

public class ErrorWindow extends CustomComponent {

    public ErrorWindow() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        Button restartButton = new Button("Restart torrenex Web Frontend");
        restartButton.addClickListener(e -> {
            TorrenexApplication.getCurrent().close();
            Page currentPage = Page.getCurrent();
            // Setting the page location to its own current value makes the browser load the same
            // address again.
            currentPage.setLocation(currentPage.getLocation());
        });
        layout.addComponent(restartButton);
        layout.setComponentAlignment(restartButton, Alignment.MIDDLE_CENTER);
        setCompositionRoot(layout);
    }

    public void showError(Throwable e) {
        TorrenexApplication app = TorrenexApplication.getInstance();
        UI.getCurrent().setContent(ErrorWindow.this);
        String message;
        // The headline depends on whether the application has a connector: with none it reports
        // that no connection could be made, otherwise that the connection was lost.
        if (app.getConnector() == null) {
            message = "Could not connect to the server";
        } else {
            message = "Connection to the server has been lost";
        }
        // If e.getMessage() is null, the string concatenation shows the word "null".
        Notification.show(message, "\nError message: " + e.getMessage()
                + ". Please close this message and click on the \"Restart\" button.", Notification.Type.ERROR_MESSAGE);
    }
}
