/*
 * Tracks the AgentService sessions that are currently open, counts every addition for a lifetime
 * total, and pushes inbox events to the sessions of a chosen user. Changes to the set and reads of
 * it synchronize on this object, while notification copies the set under the lock and calls the
 * sessions outside it. postConstruct stores the instance in a static field so the two static
 * metric methods can read it; until then both report 0.
 */
package com.torrenex.auth;

import com.welneria.framework.lifecycle.Lifecycle;
import com.google.inject.Singleton;
import com.torrenex.data.user.User;
import com.torrenex.b.inbox.InboxNotifier;
import com.torrenex.b.inbox.InboxType;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.ServerRegistry;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.annotation.MetricDef;
import com.torrenex.annotation.MetricFormat;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

@Singleton
public class ConnectionRegistry implements Lifecycle, InboxNotifier, ServerRegistry {
	public static final Logger LOG = DatabaseAccess.LOG;

	private static volatile ConnectionRegistry instance;

	private Set<AgentService> connections = new HashSet<AgentService>();
	/**
	 * Counts calls to addConnection and is never lowered by removal or clearing; a session added
	 * twice still counts twice, so adding A, adding A again and removing A leaves size 0 and total
	 * 2.
	 */
	private long connectionCount;

	@Override
	public synchronized void addConnection(AgentService connection) {
		connections.add(connection);
		connectionCount++;
	}

	@Override
	public synchronized void removeConnection(AgentService connection) {
		connections.remove(connection);
	}

	@Override
	public synchronized Collection<AgentService> getConnections() {
		return Collections.unmodifiableCollection(connections);
	}

	@Override
	public synchronized Collection<User> getConnectedUsers() {
		Set<User> users = new HashSet<User>();
		for (AgentService connection : connections) {
			try {
				users.add(connection.getCurrentUser());
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return users;
	}

	@Override
	public void notifyUsersExcept(User user, InboxType type, AgentService exclude) {
		// Loops over a snapshot without holding this lock, so connections added or removed while
		// it loops may or may not be notified.
		Collection<AgentService> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<AgentService>(connections);
		}
		for (AgentService listener : snapshot) {
			// Only AbstractServer sessions can take inbox notifications; any other session is skipped.
			if (!(listener instanceof AbstractServer))
				continue;

			AbstractServer logger = (AbstractServer)listener;
			try {
				// A null user selects every AbstractServer session; exclude is matched by
				// reference, so only that exact session object is skipped.
				if ((user == null || logger.getCurrentUser().equals(user)) && logger != exclude) {
					logger.addEvent(type);
				}
			}
			catch (RemoteException e) {
				LOG.error("error invoking modification listener", e);
			}
		}
	}

	@Override
	public void notifyUser(User user, InboxType type) {
		// A null exclude skips no session, so every session of the given user gets the event.
		notifyUsersExcept(user, type, null);
	}

	@Override
	public synchronized void clearConnections() {
		connections.clear();
	}

	@Override
	public void postConstruct() {
		instance = this;
	}

	@MetricDef(value="Server Connections", format=@MetricFormat(groupAverage=false))
	private static long countConnections() {
		if (instance != null) {
			return instance.getConnections().size();
		}
		return 0;
	}

	@MetricDef(value="Total Server Connections", format=@MetricFormat(groupAverage=false))
	private static long totalConnections() {
		if (instance != null) {
			return instance.getConnectionTotal();
		}
		return 0;
	}

	private synchronized long getConnectionTotal() {
		return connectionCount;
	}

}
