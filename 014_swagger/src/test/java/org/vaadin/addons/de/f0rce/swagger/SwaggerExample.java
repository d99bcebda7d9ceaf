package org.vaadin.addons.de.f0rce.swagger;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;
import com.vaadin.flow.component.internal.UIInternals.JavaScriptInvocation;
import com.vaadin.flow.dom.DomEvent;
import com.vaadin.flow.internal.nodefeature.ElementListenerMap;
import com.vaadin.flow.server.VaadinSession;

import java.util.List;
import java.util.stream.Collectors;

import elemental.json.Json;

/** A spec pushed to swagger-ui; the calls are read back through a session stand-in. */
public class SwaggerExample {

    static final String SPEC = "openapi: 3.0.0\ninfo:\n  title: Pets\n  version: '1'\npaths: {}\n";

    static UI currentUi() {
        UI ui = new UI();
        ui.getInternals().setSession(new VaadinSession(null) {
            @Override
            public boolean hasLock() {
                return true;
            }
        });
        UI.setCurrent(ui);
        return ui;
    }

    /** The JavaScript calls queued for the browser. */
    static List<JavaScriptInvocation> pendingCalls(UI ui) {
        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
        return ui.getInternals().dumpPendingJavaScriptInvocations().stream()
                .map(PendingJavaScriptInvocation::getInvocation)
                .collect(Collectors.toList());
    }

    /** Fires the element's ready event as the browser would send it. */
    static void readyFromBrowser(SwaggerUI swagger) {
        swagger.getElement().getNode().getFeature(ElementListenerMap.class)
                .fireEvent(new DomEvent(swagger.getElement(), "swagger-ui-ready", Json.createObject()));
    }

    public static void main(String[] args) {
        UI ui = currentUi();
        SwaggerUI swagger = new SwaggerUI();
        swagger.setSizeFull();
        ui.add(swagger);
        swagger.addReadyListener(e -> System.out.println("swagger-ui ready (from client " + e.isFromClient() + ")"));
        readyFromBrowser(swagger);

        System.out.println("spec before: '" + swagger.getSpec() + "'");
        swagger.setSpec(SPEC);
        System.out.println("spec kept: " + swagger.getSpec().lines().skip(2).findFirst().orElse("").trim());
        pendingCalls(ui).forEach(call -> System.out.println("to browser: " + call.getExpression() + " with $1 = "
                + call.getParameters().get(1).toString().replaceAll("\\s+", " ")));
    }
}
