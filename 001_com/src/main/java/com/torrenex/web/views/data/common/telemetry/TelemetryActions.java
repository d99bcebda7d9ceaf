/*
 * Supplies the standard chart-click actions: each opens another view through the navigator found
 * for the given component, passing on the clicked time and interval. toString gives the label each
 * action is shown with.
 */
package com.torrenex.web.views.data.common.telemetry;

import com.torrenex.util.TimeSlot;
import com.torrenex.web.views.TelemetryNavigator;
import com.torrenex.web.views.data.transactions.CallTreeView;
import com.torrenex.web.views.data.transactions.HotSpotsView;
import com.vaadin.ui.Component;

import java.util.Date;
import java.util.List;

public class TelemetryActions {

    /**
     * Private constructor: only the static method is meant to be used.
     */
    private TelemetryActions() {
        // hidden
    }

    public static void addActions(List<TelemetryAction> actions, Component component) {
        // Actions are appended to the caller's list, call tree first, then hot spots. The
        // navigator is looked up when the action runs, not when it is added.
        actions.add(new TelemetryAction() {

            @Override
            public void handle(Date time, TimeSlot.Interval2 interval) {
                TelemetryNavigator.forComponent(component).showView(CallTreeView.class, time, interval);
            }

            @Override
            public String toString() {
                return "Show call tree";
            }
        });

        actions.add(new TelemetryAction() {

            @Override
            public void handle(Date time, TimeSlot.Interval2 interval) {
                TelemetryNavigator.forComponent(component).showView(HotSpotsView.class, time, interval);
            }

            @Override
            public String toString() {
                return "Show hot spots";
            }
        });
    }
}
