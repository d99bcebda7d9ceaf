package com.torrenex.web.application.events;

import com.torrenex.b.inbox.InboxType;

import java.util.Set;

/**
 * Receives the inbox types that have new entries after a poll.
 */
public interface InboxEventHandler {
    void handleEvents(Set<InboxType> types);
}
