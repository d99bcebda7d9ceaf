package org.vaadin.addons.asyntai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.flow.server.VaadinServiceInitListener;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

class AsyntaiTest {

    @Test
    void widgetIdValidation() {
        assertTrue(WidgetScript.isValidWidgetId("asyntai_1a2b3c4d5e6f"));
        for (String id : new String[] {null, "", "asyntai_", "1a2b3c4d5e6f", "asyntai_1a2b'+alert(1)+'"}) {
            assertFalse(WidgetScript.isValidWidgetId(id), id);
        }
        assertEquals(List.of(), AsyntaiExample.scriptsOnAttach(new AsyntaiChat("widget-1").setUserContext(Map.of("a", 1))));
        assertTrue(AsyntaiExample.page(Map.of(AsyntaiSettings.WIDGET_ID_ENV, "widget-1")).select("script").isEmpty());
    }

    @Test
    void chatSendsEscapedContextBeforeLoader() {
        List<String> scripts = AsyntaiExample.scriptsOnAttach(new AsyntaiChat(" asyntai_1a2b3c4d5e6f ")
                .setUserContext(Map.of("name", "</script>")));

        assertEquals(2, scripts.size());
        assertEquals("window.asyntaiUserContext = {\"name\":\"\\u003c/script\\u003e\"};", scripts.get(0));
        assertTrue(scripts.get(1).contains("'data-asyntai-id', \"asyntai_1a2b3c4d5e6f\""), scripts.get(1));
    }

    @Test
    void listenerAddsOneLoaderToEveryPage() {
        Document document = AsyntaiExample.page(Map.of(AsyntaiSettings.WIDGET_ID_ENV, "asyntai_1a2b3c4d5e6f",
                AsyntaiSettings.SCRIPT_URL_ENV, " "));

        assertEquals(1, document.select("script[data-asyntai-loader]").size());
        assertTrue(document.body().html().contains("\"https://widget.asyntai.com/static/js/chat-widget.js\""));
        assertTrue(AsyntaiExample.page(Map.of()).select("script").isEmpty());
    }

    @Test
    void listenerIsFoundThroughItsServiceEntry() {
        assertTrue(ServiceLoader.load(VaadinServiceInitListener.class).stream()
                .anyMatch(p -> p.type() == AsyntaiServiceInitListener.class));
    }
}
