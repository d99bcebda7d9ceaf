package com.torrenex.remote.api;

import com.torrenex.data.user.User;

/**
 * Creates the session of a logged-in user (assisted injection).
 */
public interface SessionFactory {
	AgentService createSession(User user, LogServer server);
}
