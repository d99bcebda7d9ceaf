package com.torrenex.remote.api;

import com.torrenex.b.inbox.InboxType;
import com.torrenex.data.user.User;

import java.util.Collection;

/**
 * The live client sessions of the server.
 */
public interface ServerRegistry {
	void addConnection(AgentService connection);

	void removeConnection(AgentService connection);

	Collection<AgentService> getConnections();

	Collection<User> getConnectedUsers();

	void notifyUsersExcept(User user, InboxType type, AgentService exclude);

	void clearConnections();
}
