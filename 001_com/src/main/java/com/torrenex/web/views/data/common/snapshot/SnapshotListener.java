/*
 * Receives the new snapshot and a flag that SnapshotView uses to hide its detail panel instead of
 * refreshing it.
 */
package com.torrenex.web.views.data.common.snapshot;

import com.torrenex.data.snapshot.Snapshot;

public interface SnapshotListener {
	
	void snapshotChanged(Snapshot newSnapshot, boolean visibilityChanged);

}
