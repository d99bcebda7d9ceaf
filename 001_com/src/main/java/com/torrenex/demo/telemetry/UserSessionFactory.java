/*
 * Creates the AgentService session that login hands back, for a user and the calling LogServer.
 */
package com.torrenex.demo.telemetry;

import com.torrenex.data.user.User;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.LogServer;

public interface UserSessionFactory {
	AgentService createSession(User user, LogServer server);
}
