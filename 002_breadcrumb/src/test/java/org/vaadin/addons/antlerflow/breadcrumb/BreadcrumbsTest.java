package org.vaadin.addons.antlerflow.breadcrumb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BreadcrumbsTest {

    @Test
    void collapseSettingsRefuseNegativeCounts() {
        Breadcrumbs trail = new Breadcrumbs().withHeadVisibleCount(0).withMinVisibleItems(3);

        assertEquals("tailVisibleCount must be >= 0",
                assertThrows(IllegalArgumentException.class, () -> trail.withTailVisibleCount(-1)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> trail.setHeadVisibleCount(-1));
        assertThrows(IllegalArgumentException.class, () -> trail.setMinVisibleItems(-2));
        assertEquals(List.of(0, 1, 3),
                List.of(trail.getHeadVisibleCount(), trail.getTailVisibleCount(), trail.getMinVisibleItems()));
    }

    @Test
    void browserClickReachesClickListener() {
        Breadcrumb item = Breadcrumb.link("Docs", "/docs");
        List<Boolean> fromClient = new ArrayList<>();
        item.addClickListener(e -> fromClient.add(e.isFromClient()));

        BreadcrumbExample.clickFromBrowser(item);

        assertEquals(List.of(true), fromClient);
    }
}
