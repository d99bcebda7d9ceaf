package com.torrenex.web.application.events;

import java.io.Serializable;

/**
 * An event of the web application, fired by {@code TorrenexApplication.fireEvent} to the
 * registered {@link ApplicationEventListener}s.
 */
public class ApplicationEvent implements Serializable {
    private final Object source;
    private final ApplicationEventType type;

    public ApplicationEvent(Object source, ApplicationEventType type) {
        this.source = source;
        this.type = type;
    }

    public Object getSource() {
        return source;
    }

    public ApplicationEventType getType() {
        return type;
    }
}
