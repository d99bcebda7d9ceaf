package org.vaadin.addons.componentfactory.sidenavrail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.vaadin.flow.component.dependency.JsModule;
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

    @Test
    void elementIsTheRailComponentShippedInTheJar() {
        assertEquals("vaadin-side-nav-rail", new SideNavRail().getElement().getTag());
        String module = SideNavRail.class.getAnnotation(JsModule.class).value();
        assertNotNull(getClass().getResource("/META-INF/resources/frontend/" + module.substring(2)));
    }
}
