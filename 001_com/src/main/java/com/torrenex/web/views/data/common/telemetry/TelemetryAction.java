/*
 * Callback run when a chart is clicked, receiving the clicked time and interval.
 */
package com.torrenex.web.views.data.common.telemetry;

import com.torrenex.util.TimeSlot;

import java.util.Date;

public interface TelemetryAction {

    void handle(Date time, TimeSlot.Interval2 interval);
}
