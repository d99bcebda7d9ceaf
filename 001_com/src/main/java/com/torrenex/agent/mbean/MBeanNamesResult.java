/*
 * Sends the set of MBean names taken from MBeanRegistry's notification snapshot. When the
 * ResetRequest in the context asks for a reset, the platform server is set up again first, unless
 * that is turned off by system property. From protocol V4 on, a changed flag goes first and the
 * names are sent only when it is true; older peers always get the full list. read follows the same
 * rule, so both sides must agree on the protocol version.
 */
package com.torrenex.agent.mbean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

public class MBeanNamesResult extends BaseResult {
	/**
	 * Read once at class load from the system property torrenex.noPlatformMBean.
	 */
	private static final boolean platformMBeanDisabled = Boolean.getBoolean("torrenex.noPlatformMBean");
	/**
	 * Added to on each read, never cleared.
	 */
	private Set<String> names = new HashSet<>();
	private boolean namesIncluded;

	@Override
	public void write(ProtocolContext ctx, DataOutputStream out) throws IOException {
		ResetRequest params = (ResetRequest) ctx.getAttribute("parameter");
		// With torrenex.noPlatformMBean=true a reset still takes a snapshot but never
		// reinitialises the platform server.
		if (params.isReset() && !platformMBeanDisabled) {
			MBeanRegistry.initPlatformServer();
		}
		MBeanRegistry.NotificationSnapshot snapshot = MBeanRegistry.snapshotNotifications();
		// from V4 on, a flag precedes the names and they are only sent when it is set
		if (ctx.supports(ProtocolVersion.V4)) {
			out.writeBoolean(snapshot.getChanged());
			if (snapshot.getChanged()) {
				writeNames(out, snapshot);
			}
		} else {
			writeNames(out, snapshot);
		}
	}

	private void writeNames(DataOutputStream out, MBeanRegistry.NotificationSnapshot snapshot) throws IOException {
		Set<String> names = snapshot.getNames();
		// Layout is an int count, then one modified-UTF string for each name; two names give the
		// count 2 and then the two strings.
		out.writeInt(names.size());
		for (String name : names) {
			out.writeUTF(name);
		}
	}

	@Override
	public void read(ProtocolContext ctx, DataInputStream in) throws IOException {
		if (ctx.supports(ProtocolVersion.V4)) {
			this.namesIncluded = in.readBoolean();
		} else {
			// Older protocols have no flag, so the names are always present.
			this.namesIncluded = true;
		}
		if (this.namesIncluded) {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				this.names.add(in.readUTF());
			}
		}
	}

	public Set<String> getNames() {
		return this.names;
	}

	public boolean isNamesIncluded() {
		return this.namesIncluded;
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V2;
	}
}
