/*
 * Wraps a browser-side Swagger UI element as a Vaadin server component: setSpec sends the spec
 * text to the client's updateSpec function and keeps a server-side copy for getSpec, while
 * listeners can subscribe to the element's ready event.
 */
package org.vaadin.addons.de.f0rce.swagger;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.shared.Registration;

import org.vaadin.addons.de.f0rce.swagger.event.SwaggerUIReadyEvent;

@NpmPackage.Container({
                @NpmPackage(value = "swagger-ui-dist", version = "4.12.0"),
                @NpmPackage(value = "lit", version = "2.2.6")
})
@JsModule("./@f0rce/swagger-editor/lit-swagger-ui.js")
@Tag("lit-swagger-ui")
public class SwaggerUI extends Component implements HasSize, HasComponents {

    public void setSpec(String spec) {
        // The client call is queued before the server copy changes.
        getElement().callJsFunction("updateSpec", spec);
        this.spec = spec;
    }

    // Only setSpec writes this, so getSpec never asks the client.
    private String spec = "";

    public String getSpec() {
        return spec;
    }

    public Registration addReadyListener(ComponentEventListener<SwaggerUIReadyEvent> listener) {
        // Calling remove on the returned Registration detaches this listener.
        return addListener(SwaggerUIReadyEvent.class, listener);
    }
}
