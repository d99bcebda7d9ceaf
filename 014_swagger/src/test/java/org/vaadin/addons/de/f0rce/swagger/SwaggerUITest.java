package org.vaadin.addons.de.f0rce.swagger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.internal.UIInternals.JavaScriptInvocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SwaggerUITest {

    @AfterEach
    void noCurrentUi() {
        UI.setCurrent(null);
    }

    @Test
    void specIsKeptAndPushedToTheElement() {
        UI ui = SwaggerExample.currentUi();
        SwaggerUI swagger = new SwaggerUI();
        ui.add(swagger);
        assertEquals("", swagger.getSpec());

        swagger.setSpec(SwaggerExample.SPEC);

        assertEquals(SwaggerExample.SPEC, swagger.getSpec());
        List<JavaScriptInvocation> calls = SwaggerExample.pendingCalls(ui);
        assertEquals(1, calls.size());
        assertEquals("return $0.updateSpec($1)", calls.get(0).getExpression());
        assertEquals(List.of(swagger.getElement(), SwaggerExample.SPEC), calls.get(0).getParameters());
    }

    @Test
    void readyEventFromBrowserReachesListener() {
        SwaggerUI swagger = new SwaggerUI();
        List<Boolean> fromClient = new ArrayList<>();
        swagger.addReadyListener(e -> fromClient.add(e.isFromClient()));

        SwaggerExample.readyFromBrowser(swagger);

        assertEquals(List.of(true), fromClient);
    }
}
