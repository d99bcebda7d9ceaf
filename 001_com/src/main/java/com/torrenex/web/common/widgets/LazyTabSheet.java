package com.torrenex.web.common.widgets;

import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A {@link TabSheet} that supports lazy loading of tab components that take
 * long to populate.
 * <p>
 * Tab contents implementing {@link DeferredTask} are run when their tab is
 * selected.
 */
@SuppressWarnings("serial")
public class LazyTabSheet extends TabSheet {

    public LazyTabSheet() {
        // The lambda is cast to Serializable so the listener survives session serialization.
        addSelectedTabChangeListener((SelectedTabChangeListener & Serializable) (SelectedTabChangeEvent event) -> {
            Component selectedTab = getSelectedTab();
            // Tabs that are not DeferredTask are shown as they are.
            if (selectedTab instanceof DeferredTask) {
                ((DeferredTask) selectedTab).runIfReady();
            }
        });
    }

    public void refreshLazyTabs() {
        // invalidate, then refresh
        for (final Iterator<Component> i = iterator(); i.hasNext();) {
            final Component tab = i.next();
            if (tab instanceof DeferredTask) {
                ((DeferredTask) tab).markReady();
            }
        }
        // now refresh the selected tab
        final Component selectedTab = getSelectedTab();
        if (selectedTab instanceof DeferredTask) {
            ((DeferredTask) selectedTab).runIfReady();
        }
    }
}
