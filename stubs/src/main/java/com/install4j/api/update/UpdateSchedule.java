// Stand-in for install4j (not served by any registry): how often updates are checked.
package com.install4j.api.update;

public enum UpdateSchedule {
    DAILY,
    NEVER
}
