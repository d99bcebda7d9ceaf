package org.vaadin.addons.skeleton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.vaadin.flow.component.UI;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SkeletonTest {

    @AfterEach
    void noCurrentUi() {
        UI.setCurrent(null);
    }

    @Test
    void loadCoversWhileTheTaskRunsAndHidesAfterSuccess() {
        UI.setCurrent(new SkeletonExample.InlineUI());
        SkeletonExample.Panel panel = new SkeletonExample.Panel();
        List<String> seen = new ArrayList<>();

        Skeleton.load(panel, SkeletonOptions.defaults(),
                () -> {
                    seen.add("task " + panel.getElement().getChild(0).getTag());
                    return 42;
                },
                value -> seen.add("success " + value + " " + Skeleton.isShowing(panel)),
                null, Runnable::run);

        assertEquals(List.of("task skeleton-overlay", "success 42 true"), seen);
        assertFalse(Skeleton.isShowing(panel));
        assertEquals(0, panel.getElement().getChildCount());
    }
}
