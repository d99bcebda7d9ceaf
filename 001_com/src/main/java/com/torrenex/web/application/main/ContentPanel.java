package com.torrenex.web.application.main;

import com.torrenex.b.inbox.InboxType;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.application.events.ConfigSection;
import com.torrenex.web.application.events.InboxEventHandler;
import com.torrenex.web.common.widgets.CompactLayout;
import com.vaadin.ui.Component;

import java.util.Set;

/**
 * Base for the panels shown in the main window; refresh, client actions and inbox events reach
 * only the panel itself, and only when it implements the matching interface.
 */
public abstract class ContentPanel extends CompactLayout
{
    /**
     * When true, the main window disables the header controls while this panel is shown.
     */
    public abstract boolean hidesHeader();

    /**
     * Refreshes this panel via {@link #refreshChildren(Component)}.
     */
    public void refreshTriggered()
    {
        refreshChildren(this);
    }

    /**
     * Refreshes the specified component if it is a {@link ConfigSection}.
     * 
     * @param parent Component to refresh
     */
    protected void refreshChildren(Component parent)
    {
        // Only this component is checked, not its children, so nested sections are not refreshed
        // here.
        if (parent instanceof ConfigSection)
        {
            ConfigSection section = (ConfigSection) parent;
            section.refreshTriggered();
        }
    }

    /**
     * Passes a client-side action to this panel.
     * 
     * @param actionName Name of the UI action
     * @param value Value passed along with the action
     */
    public void clientAction(String actionName, int value)
    {
        sendClientAction(this, actionName, value);
    }

    /**
     * Invokes {@link ClientActionHandler#clientSideAction(String, int)} on the
     * given component.
     * 
     * @param component Component on which the action shall be invoked
     * @param actionName Name of the UI action
     * @param value Value passed along with the action
     */
    protected void sendClientAction(Component component, String actionName,
            int value)
    {
        // Components that do not handle client actions ignore them silently.
        if (component instanceof ClientActionHandler)
        {
            ClientActionHandler handler = (ClientActionHandler) component;
            handler.clientSideAction(actionName, value);
        }
    }

    /**
     * Passes the given events to {@link #handleEventsFor(Component, Set)} for
     * this component.
     * 
     * @param types Events which should be processed
     */
    public void handleEvents(Set<InboxType> types)
    {
        handleEventsFor(this, types);
    }

    /**
     * Passes the given events to the given component if it implements
     * {@link InboxEventHandler}.
     * 
     * @param component Component to which the events of the specified type
     *            apply
     * @param types Events which should be processed
     */
    protected void handleEventsFor(Component component, Set<InboxType> types)
    {
        // A component that is not an inbox handler drops the events without notice.
        if (component instanceof InboxEventHandler)
        {

            InboxEventHandler inboxEventHandler = (InboxEventHandler) component;
            inboxEventHandler.handleEvents(types);
        }
    }

    public void onShow()
    {
        // do nothing
    }
}
