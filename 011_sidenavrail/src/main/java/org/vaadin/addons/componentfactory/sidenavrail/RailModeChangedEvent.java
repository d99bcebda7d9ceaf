package org.vaadin.addons.componentfactory.sidenavrail;

import com.vaadin.flow.component.ComponentEvent;

/**
 * Fired by {@link SideNavRail} when the rail mode changes.
 */
public class RailModeChangedEvent
        extends ComponentEvent<SideNavRail> {

    private final boolean railMode;

    public RailModeChangedEvent(final SideNavRail source,
                                final boolean fromClient,
                                final boolean railMode) {
        // fromClient tells listeners whether the change came from the browser or from server-side
        // code; railMode is the state after the change.
        super(source, fromClient);
        this.railMode = railMode;
    }

    /** Returns the new rail-mode state. */
    public boolean isRailMode() {
        return railMode;
    }
}
