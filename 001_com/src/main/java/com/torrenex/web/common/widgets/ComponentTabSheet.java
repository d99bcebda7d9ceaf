/*
 * Full-size tab sheet with hidden tab headers that holds a single swappable content component
 * beside a fixed placeholder tab.
 */
package com.torrenex.web.common.widgets;

import com.torrenex.vaadin.CustomTabSheet;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;

public class ComponentTabSheet<T extends Component> extends CustomTabSheet {
    public ComponentTabSheet() {
        setSizeFull();
        setTabsVisible(false);

        // Placeholder tab at index 0; the content component is kept at index 1
        CustomComponent label = new CustomComponent();
        addTab(label);
    }

    public void addComponentTab(T component) {
        addComponentTabWithSelect(component, true);
    }

    public void addComponentTabWithSelect(T component, boolean select) {
        // Drops the previous content tab first, so at most two tabs exist and the new component
        // lands at index 1.
        if (getComponentCount() > 1) {
            removeTab(getTab(1));
        }
        addTab(component);
        if (select) {
            // With select, the placeholder is selected and the component is passed to
            // loadTabSheet; otherwise the new tab is selected directly.
            setSelectedTab(0);
            loadTabSheet(component);
        } else {
            setSelectedTab(component);
        }
    }

    @SuppressWarnings("unchecked")
    public T getContentComponent() {
        return getComponentCount() > 1 ? (T) getTab(1).getComponent() : null;
    }
}
