package org.vaadin.addons.componentfactory.sidenavrail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vaadin.flow.internal.nodefeature.ElementPropertyMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SideNavRailTest {

    @Test
    void railModeChangeFiresEventOnce() throws Exception {
        SideNavRail nav = new SideNavRail();
        List<String> events = new ArrayList<>();
        nav.addRailModeChangedListener(e -> events.add(e.isRailMode() + (e.isFromClient() ? " client" : " server")));

        nav.setRailMode(true);
        nav.setRailMode(true);
        nav.getElement().getNode().getFeature(ElementPropertyMap.class)
                .deferredUpdateFromClient("railMode", false).run();

        assertEquals(List.of("true server", "false client"), events);
    }
}
