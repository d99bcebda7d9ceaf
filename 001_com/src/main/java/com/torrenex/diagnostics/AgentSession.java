/*
 * Holds the state of one VM session: the names, VM, telemetry cache, agent connection, per-name
 * handler map and connection, all passed to the constructor, plus two mutable sets. A handler
 * lookup returns null when no handler map was given. The seen-name set is returned itself, so
 * every caller shares and changes the same set. The MBean name set is cached under its own lock
 * and is replaced only by a result that includes names.
 */
package com.torrenex.diagnostics;

import com.torrenex.agent.base.flags.FrontendProbeMetaData;
import com.torrenex.agent.mbean.MBeanNamesResult;
import com.torrenex.cache.VmTelemetryCache;
import com.torrenex.connection.AgentConnection;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.VM;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

public class AgentSession {
	
	private final VM vm;
	private final AgentConnection agentConnection;
	private final Connection connection;
	private final Map<String,FrontendProbeMetaData> handlers;
	private final String[] names;
	private final VmTelemetryCache source;
	/**
	 * The synchronized wrapper makes single adds and lookups thread-safe, but code iterating it
	 * must synchronize on the set.
	 */
	private final Set<String> seenNames = Collections.synchronizedSet(new HashSet<>());
	private final Object mbeanGuard = new Object();
	@GuardedBy("mbeanGuard")
	private Set<String> mbeanNames;
	
	public AgentSession(String[] names, VM vm, VmTelemetryCache source, AgentConnection agentConnection, Map<String,FrontendProbeMetaData> handlers, Connection connection) {
		this.names = names;
		this.vm = vm;
		this.source = source;
		this.agentConnection = agentConnection;
		this.handlers = handlers;
		this.connection = connection;
	}
	
	public String[] getNames() {
		return names;
	}
	
	public VmTelemetryCache getSource() {
		return source;
	}
	
	public FrontendProbeMetaData getHandler(String name) {
		return handlers == null ? null : handlers.get(name);
	}
	
	public AgentConnection getAgentConnection() {
		return agentConnection;
	}
	
	public VM getVm() {
		return vm;
	}
	
	public Connection getConnection() {
		return connection;
	}
	
	public Set<String> getSeenNames() {
		return seenNames;
	}

	/**
	 * A result without names keeps the previously cached set. A null result, or no set cached yet,
	 * gives an empty list, even when a set was cached before.
	 */
	public Collection<String> resolveMBeans(MBeanNamesResult releaseMBeansResult) {
		synchronized (mbeanGuard) {
			if (releaseMBeansResult != null) {
				if (releaseMBeansResult.isNamesIncluded()) {
					mbeanNames = releaseMBeansResult.getNames();
				}
				if (mbeanNames != null) {
					return mbeanNames;
				}
			}
		}
		return Collections.emptyList();
	}
	
}
