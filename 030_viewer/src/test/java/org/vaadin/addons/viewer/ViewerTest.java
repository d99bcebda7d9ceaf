package org.vaadin.addons.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vaadin.flow.component.textfield.IntegerField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.addons.viewer.application.file.search.matcher.SearchMatcher;
import org.vaadin.addons.viewer.system.FileViewerSystem;
import org.vaadin.addons.viewer.view.menu.PollingMenuBar;

class ViewerTest {

    record Config(int pollingInterval, boolean pollingEnabled, boolean searchViewVisible)
            implements FileViewerConfig {
    }

    @Test
    void intervalChangeRestartsPolling(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("app.log"), "line 1\n");
        BlockingQueue<String> contents = new LinkedBlockingQueue<>();
        FileViewerSystem system = new FileViewerSystem(new Config(30, true, false), file, contents::add);
        PollingMenuBar menu = new PollingMenuBar(system);
        IntegerField interval = (IntegerField) menu.getItems().get(2).getChildren().findFirst().orElseThrow();

        interval.setValue(1);

        assertEquals("line 1\n", contents.poll(3, TimeUnit.SECONDS));
        assertNull(contents.poll(1500, TimeUnit.MILLISECONDS));
        system.interruptFilePolling();
    }

    static class Recording extends SearchMatcher {
        final String name;
        final List<String> calls;

        Recording(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        @Override
        public boolean match(Pattern pattern, String text, String searchTokenId) {
            calls.add(name);
            return next != null && next.match(pattern, text, searchTokenId);
        }
    }

    @Test
    void matchersRunInTheOrderAdded() {
        List<String> calls = new ArrayList<>();
        SearchMatcher first = new Recording("a", calls);
        first.setNextMatcher(new Recording("b", calls));
        first.setNextMatcher(new Recording("c", calls));

        first.match(Pattern.compile("x"), "x", "1");

        assertEquals(List.of("a", "b", "c"), calls);
    }
}
