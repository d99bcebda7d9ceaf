/*
 * Main application layout: a MainHeader on top and a tab sheet of ContentPanels filling the rest.
 * showView records the requested ViewType, and switchContent builds a new panel for it, adds it to
 * the tab sheet, enables or disables the header controls by the panel's hidesHeader, and then
 * calls its onShow. goBack forwards to the data view only while DATA is current.
 */
package com.torrenex.web.application.main;

import com.torrenex.web.application.logs.LogFilesView;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.ComponentTabSheet;
import com.torrenex.web.config.recording.RecordingOptionsView;
import com.torrenex.web.config.settings.GeneralSettingsView;
import com.torrenex.web.views.TelemetryNavigator;
import com.vaadin.server.Responsive;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;

public class MainWindow extends CompactLayout
{
    private MainHeader header;
    private ComponentTabSheet<ContentPanel> content;
    /**
     * Starts as WELCOME and is changed only by showView.
     */
    private ViewType currentView = ViewType.WELCOME;

    public MainWindow()
    {
        setSizeFull();
        addStyleName("main-window");
        Responsive.makeResponsive(new Component[]{this});
        header = new MainHeader();
        setSizeFull();
        addComponent(header);
        
        content = new ComponentTabSheet<ContentPanel>();
        addComponentsAndExpand(new Component[]{content});
    }

    public MainHeader getHeader()
    {
        return header;
    }

    public void showView(ViewType viewType)
    {
        // Must be set before switchContent, since createView reads it.
        currentView = viewType;
        switchContent();
    }

    public ContentPanel getContent()
    {
        return content.getContentComponent();
    }

    private void switchContent()
    {
        // A fresh panel is created on every switch; no instance is reused.
        ContentPanel view = createView();
        content.addComponentTab(view);
        // Header controls are turned off when the view reports hidesHeader true, and on otherwise.
        header.setControlsEnabled(!view.hidesHeader());
        // onShow runs last, after the panel is in the tab sheet and the header state is set.
        view.onShow();
    }

    private ContentPanel createView()
    {
        switch (currentView)
        {
        case WELCOME:
            return new FullSizePanel();
        case LOGIN:
            return new LoginPanel();
        case DATA:
            return new TelemetryNavigator();
        case RECORDING:
            return new RecordingOptionsView();
        case GENERAL_SETTINGS:
            return new GeneralSettingsView();
        case LOG_FILES:
            return new LogFilesView();
        default:
            // Every ViewType value has a case; the default throws with the constant's name.
            throw new RuntimeException(currentView.name());
        }
    }

    /**
     * Passes the back request to the data view. In all other views a warning
     * is shown.
     * 
     * @param truncateAfter Value passed on to the data view
     * @return <code>true</code> if the data view is shown, otherwise
     *         <code>false</code>
     */
    public boolean goBack(String truncateAfter)
    {
        if (currentView == ViewType.DATA)
        {
            // The cast relies on DATA having created a TelemetryNavigator in switchContent.
            TelemetryNavigator browser = (TelemetryNavigator) content
                    .getContentComponent();
            browser.goBack(truncateAfter);
            return true;
        } 
        else
        {
            Notification.show("The back button is only "
                    + "available in the data views.",
                    Notification.Type.WARNING_MESSAGE);
            return false;
        }
    }
}
