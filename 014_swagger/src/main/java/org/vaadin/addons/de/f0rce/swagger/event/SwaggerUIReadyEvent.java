package org.vaadin.addons.de.f0rce.swagger.event;

import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.DomEvent;

import org.vaadin.addons.de.f0rce.swagger.SwaggerUI;

/**
 * Fired when the client-side swagger-ui of a {@link SwaggerUI} has been set up and takes specs.
 */
@DomEvent("swagger-ui-ready")
public class SwaggerUIReadyEvent extends ComponentEvent<SwaggerUI> {

    public SwaggerUIReadyEvent(SwaggerUI source, boolean fromClient) {
        super(source, fromClient);
    }
}
