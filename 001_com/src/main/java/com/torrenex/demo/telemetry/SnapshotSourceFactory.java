package com.torrenex.demo.telemetry;

import com.torrenex.data.user.User;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.LogServer;

/**
 * Creates the real session that a demo session reads heap snapshots from (assisted injection).
 */
public interface SnapshotSourceFactory {
	AgentService createSnapshotSource(User user, LogServer server);
}
