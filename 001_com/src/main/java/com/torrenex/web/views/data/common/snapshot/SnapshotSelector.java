package com.torrenex.web.views.data.common.snapshot;

import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.web.views.data.common.timeline.NavigationBar.NavigationBarSection;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * Shows which snapshot a handler has selected, as the time it was taken.
 */
public class SnapshotSelector implements Serializable {

	public static final String NO_SNAPSHOT = "No snapshot selected";

	private final Label label = new Label(NO_SNAPSHOT);
	private Snapshot snapshot;

	/**
	 * @return whether the shown snapshot changed
	 */
	public boolean setSnapshot(Snapshot snapshot) {
		if (Objects.equals(this.snapshot, snapshot)) {
			return false;
		}
		this.snapshot = snapshot;
		label.setValue(snapshot == null ? NO_SNAPSHOT : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(snapshot.getTimestamp())));
		return true;
	}

	public Snapshot getSelectedSnapshot() {
		return snapshot;
	}

	public void addTo(NavigationBarSection section) {
		section.addComponentTo(label);
	}
}
