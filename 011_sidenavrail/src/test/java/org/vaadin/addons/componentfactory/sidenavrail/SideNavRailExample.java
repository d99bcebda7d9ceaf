package org.vaadin.addons.componentfactory.sidenavrail;

import com.vaadin.flow.component.sidenav.SideNavItem;

/** A side navigation that collapses into a rail and reports it. */
public class SideNavRailExample {

    public static void main(String[] args) {
        SideNavRail nav = new SideNavRail();
        nav.addItem(new SideNavItem("Home", "/"), new SideNavItem("Reports", "/reports"));
        nav.setRailTooltipMode(RailTooltipMode.POPOVER_HEADER);
        nav.setPopoverOn(PopoverOn.ONLY_RAIL_MODE);
        nav.addRailModeChangedListener(e -> System.out.println(
                "rail mode " + e.isRailMode() + " (from client: " + e.isFromClient() + ")"));

        nav.setRailMode(true);
        nav.setRailMode(true);
        nav.setRailMode(false);
        System.out.println(nav.getItems().size() + " items, tooltip "
                + nav.getElement().getProperty("railTooltipMode") + ", popover on "
                + nav.getElement().getProperty("popoverOn"));
    }
}
