/*
 * Enum of snapshot kinds, each with a display label, a numeric database id and the StorableData
 * class that holds its contents.
 */
package com.torrenex.data.snapshot;

import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;
import com.torrenex.data.snapshot.heap.HeapData;

public enum SnapshotType {
    HEAP("Heap", 1, HeapData.class);
	
	private String label;
	private final int databaseId;
	private final Class<? extends StorableData> dataClass;

	private static final Cache<SnapshotType> databaseIdMap = new HashIdMap<SnapshotType>();
	static {
		for (SnapshotType t : SnapshotType.values()) {
			databaseIdMap.put(t.getDatabaseId(), t);
		}
	}
	
	private SnapshotType(String label, int databaseId, Class<? extends StorableData> dataClass) {
		this.label = label;
		this.databaseId = databaseId;
		this.dataClass = dataClass;
	}

	/**
	 * Narrows to a byte, so an id must lie in 0 to 127 for fromDatabaseId to find it; 200 would be
	 * keyed as -56.
	 */
	public byte getDatabaseId() {
		return (byte) databaseId;
	}

	public String toString() {
		return this.label;
	}

	public Class<? extends StorableData> getDataClass() {
		return dataClass;
	}
	
	public static SnapshotType fromDatabaseId(int id) {
		return databaseIdMap.get(id);
	}
}
