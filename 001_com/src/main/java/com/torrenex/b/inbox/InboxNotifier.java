package com.torrenex.b.inbox;

import com.torrenex.data.user.User;

/**
 * Interface to notify users about changes in their inbox
 */
public interface InboxNotifier {

    /**
     * Notify a user about changes in his inbox.
     * @param user      The user to notify
     * @param type      The type of the notification
     */
    void notifyUser(User user, InboxType type);
}
