package org.vaadin.addons.asyntai;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServletService;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.communication.IndexHtmlResponse;

import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** The widget on every page (service init listener) and on one view (AsyntaiChat). */
public class AsyntaiExample {

    /** The index page after the listener ran with the given environment (no servlet behind it). */
    static Document page(Map<String, String> environment) {
        ServiceInitEvent event = new ServiceInitEvent(new VaadinServletService(null, null));
        new AsyntaiServiceInitListener(environment::get).serviceInit(event);
        Document document = Jsoup.parse("<html><body><p>page</p></body></html>");
        event.getAddedIndexHtmlRequestListeners()
                .forEach(l -> l.modifyIndexHtmlResponse(new IndexHtmlResponse(null, null, document)));
        return document;
    }

    /** The scripts the chat runs on attach, read back through a session stand-in. */
    static List<String> scriptsOnAttach(AsyntaiChat chat) {
        UI ui = new UI();
        ui.getInternals().setSession(new VaadinSession(null) {
            @Override
            public boolean hasLock() {
                return true;
            }
        });
        ui.add(chat);
        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
        return ui.getInternals().dumpPendingJavaScriptInvocations().stream()
                .map(p -> p.getInvocation().getExpression()).toList();
    }

    public static void main(String[] args) {
        System.out.println("index.html body:\n"
                + page(Map.of(AsyntaiSettings.WIDGET_ID_ENV, "asyntai_1a2b3c4d5e6f")).body().html());
        scriptsOnAttach(new AsyntaiChat("asyntai_1a2b3c4d5e6f").setUserContext(Map.of("user_id", "u-42")))
                .forEach(js -> System.out.println("AsyntaiChat script: " + js));
    }
}
