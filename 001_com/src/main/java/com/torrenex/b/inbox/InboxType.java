/*
 * Notification kinds passed to InboxNotifier when a user's inbox changes.
 */
package com.torrenex.b.inbox;

public enum InboxType {
    INBOX,
    TELEMETRY_IDS
}
