package com.torrenex.analysis.heap;

import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotAvailableState;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.util.Direction;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * Reads the stored heap snapshots of the VMs.
 */
public interface HeapReader {

	LinkedHashMap<Long, Snapshot> getPeriodicSnapshots(VM vm, SnapshotType type, long from, long to);

	SnapshotAvailableState getAvailableState(VM vm, SnapshotType type, long timestamp);

	Snapshot getSnapshotAt(VM vm, SnapshotType type, long timestamp, Direction direction);

	Collection<Snapshot> getSnapshotsBetween(VM vm, SnapshotType type, long from, long to);

	void deleteSnapshots(Collection<Snapshot> snapshots) throws RemoteException;
}
