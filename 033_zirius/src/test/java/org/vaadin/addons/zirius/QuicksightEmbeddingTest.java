package org.vaadin.addons.zirius;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.flow.component.UI;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class QuicksightEmbeddingTest {

    @AfterEach
    void noCurrentUi() {
        UI.setCurrent(null);
    }

    @Test
    void embedInlinesTheOptionsIntoTheScript() {
        UI ui = ZiriusExample.currentUi();
        QuicksightEmbedding embedding = new QuicksightEmbedding().withClientParam("locale", "de-DE");
        ui.add(embedding);

        embedding.embed("https://dashboards.example/embed/42");

        String script = ZiriusExample.embedScript(ui);
        String id = embedding.getComponentAt(0).getId().orElseThrow();
        JSONObject frame = new JSONObject().put("container", "#" + id)
                .put("url", "https://dashboards.example/embed/42");
        assertTrue(script.contains("result.embedDashboard(" + frame + ", "), script);
        assertTrue(script.contains("\"locale\":\"de-DE\""), script);
        assertTrue(script.contains("\"toolbarOptions\":{"), script);
        // a second dashboard on the page renders into its own container
        assertNotEquals(id, new QuicksightEmbedding().getComponentAt(0).getId().orElseThrow());
    }
}
