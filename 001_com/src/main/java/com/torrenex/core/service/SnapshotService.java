/*
 * Declares creating a Snapshot for a VM, deriving HeapData from a Snapshot, and rebuilding a
 * Snapshot from an EntriesResult, an AgentSession and a VM reference number.
 */
package com.torrenex.core.service;

import com.torrenex.agent.result.EntriesResult;
import com.torrenex.diagnostics.AgentSession;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.vmdata.VM;

public interface SnapshotService {

	Snapshot createSnapshot(VM vm);

	HeapData computeHeapData(Snapshot snapshot);

	Snapshot loadSnapshot(EntriesResult result, AgentSession session, long vmRef);
}
