/*
 * Contract shared by the snapshot view and its navigation bar: the snapshot type, the selected and
 * compared snapshot handlers, and a switch for snapshots.
 */
package com.torrenex.web.views.data.common.snapshot;

import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.web.views.data.common.ViewEnvironment;

public interface SnapshotContext extends ViewEnvironment {

	SnapshotType getSnapshotType();

	SnapshotHandler getSelectedHandler();
	
	SnapshotHandler getCompareHandler();
	
	void setSnapshotsEnabled(boolean enabled);
}
