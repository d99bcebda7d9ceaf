package com.torrenex.web.application.events;

/**
 * Fired when the user navigates away from a view.
 */
public class NavigationEvent extends ApplicationEvent {
    public NavigationEvent() {
        super(null, ApplicationEventType.NAVIGATION);
    }
}
