// Stand-in for install4j (not served by any registry): keeps the update schedule of the installation.
// No schedule is kept between runs, so no scheduled check is ever due.
package com.install4j.api.update;

public class UpdateScheduleRegistry {
    private static UpdateSchedule updateSchedule;

    public static void setUpdateSchedule(UpdateSchedule schedule) {
        updateSchedule = schedule;
    }

    public static UpdateSchedule getUpdateSchedule() {
        return updateSchedule;
    }

    /**
     * Whether a scheduled check is due, resetting the due time.
     */
    public static boolean checkAndReset() {
        return false;
    }
}
