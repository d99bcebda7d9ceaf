// Stand-in for install4j (not served by any registry): checks for, downloads and runs updates. The
// update check finds no update, so no update is ever scheduled.
package com.install4j.api.update;

import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class UpdateChecker {
    public static boolean isUpdateScheduled() {
        return false;
    }

    public static UpdateDescriptor getUpdateDescriptor(String url, ApplicationDisplayMode mode) throws UserCanceledException, IOException {
        return new UpdateDescriptor(Collections.emptyList());
    }

    /**
     * Runs a scheduled update; with none scheduled there is nothing to run.
     */
    public static void executeScheduledUpdate(List<String> arguments, boolean restart, Runnable shutdownHandler) {
    }
}
