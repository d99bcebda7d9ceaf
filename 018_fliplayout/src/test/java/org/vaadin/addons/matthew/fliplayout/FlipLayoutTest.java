package org.vaadin.addons.matthew.fliplayout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FlipLayoutTest {

    @Test
    void flipsFromServerAndBrowserReachTheListener() throws Exception {
        FlipLayout layout = new FlipLayout();
        List<String> events = new ArrayList<>();
        layout.addFlipListener(e -> events.add(e.isFlipped() + (e.isUserOriginated() ? " user" : " server")));

        layout.flip();
        FlipLayoutExample.flippedInBrowser(layout, false);
        layout.setFlipped(true);

        assertEquals(List.of("true server", "false user", "true server"), events);
        assertTrue(layout.getFlipped());
    }
}
