package org.vaadin.addons.zirius;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.VaadinSession;

/** A dashboard embedded with its options; the script is read back through a session stand-in. */
public class ZiriusExample {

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

    static String embedScript(UI ui) {
        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
        return ui.getInternals().dumpPendingJavaScriptInvocations().stream()
                .map(p -> p.getInvocation().getExpression())
                .filter(js -> js.contains("embedDashboard"))
                .findFirst().orElseThrow();
    }

    public static void main(String[] args) {
        System.out.println("TheAddon says: " + new TheAddon().getText());
        UI ui = currentUi();
        QuicksightEmbedding embedding = new QuicksightEmbedding().withClientParam("locale", "de-DE");
        embedding.addFrameOptions("height", "700px");
        ui.add(embedding);
        embedding.embed("https://dashboards.example/embed/42");
        System.out.println(embedScript(ui).replaceAll("\\s+", " "));
    }
}
