package org.vaadin.addons.componentfactory.sidenavrail;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.shared.Registration;

/**
 * A {@link SideNav} that can collapse into a rail: the web component {@code vaadin-side-nav-rail}
 * ({@code frontend/vaadin-side-nav-rail.js}, extending {@code vaadin-side-nav}). The rail mode and
 * the options are element properties; a change of the rail mode, from the server or from the
 * browser ({@code rail-mode-changed}), fires a {@link RailModeChangedEvent}.
 */
@Tag("vaadin-side-nav-rail")
@JsModule("./vaadin-side-nav-rail.js")
public class SideNavRail extends SideNav {

    private static final String RAIL_MODE = "railMode";

    public SideNavRail() {
        // Fires only on a real change; the browser's change is synchronized with its DOM event.
        getElement().addPropertyChangeListener(RAIL_MODE, "rail-mode-changed",
                e -> fireEvent(new RailModeChangedEvent(this, e.isUserOriginated(), isRailMode())));
    }

    public boolean isRailMode() {
        return getElement().getProperty(RAIL_MODE, false);
    }

    public void setRailMode(boolean railMode) {
        getElement().setProperty(RAIL_MODE, railMode);
    }

    public Registration addRailModeChangedListener(ComponentEventListener<RailModeChangedEvent> listener) {
        return addListener(RailModeChangedEvent.class, listener);
    }

    public void setRailTooltipMode(RailTooltipMode mode) {
        getElement().setProperty("railTooltipMode", mode.name());
    }

    public void setPopoverOn(PopoverOn popoverOn) {
        getElement().setProperty("popoverOn", popoverOn.name());
    }

    public void setPopoverHeaderMode(PopoverHeaderMode mode) {
        getElement().setProperty("popoverHeaderMode", mode.name());
    }

    public void setRootMatchNested(RootMatchNested rootMatchNested) {
        getElement().setProperty("rootMatchNested", rootMatchNested.name());
    }
}
