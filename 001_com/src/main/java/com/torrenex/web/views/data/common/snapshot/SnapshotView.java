/*
 * Base view for snapshot screens, acting as the SnapshotContext and TimeLineHost for its
 * navigation bar and timeline detail panel. It owns two SnapshotHandlers: one for the selected
 * snapshot and one for the compared snapshot. A change on either handler calls refreshSnapshot.
 * That shows the no-data display when nothing is selected, and otherwise passes both snapshots to
 * the subclass's updateSnapshots. Changing the VM selection clears both handlers.
 */
package com.torrenex.web.views.data.common.snapshot;

import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.web.views.data.common.ViewEnvironment;
import com.torrenex.web.views.data.common.timeline.NavigatedDetailView;
import com.torrenex.web.views.data.common.timeline.NavigationBarComponent;
import com.torrenex.web.views.data.common.timeline.TimeLineHost;
import com.torrenex.web.views.data.common.timeline.TimeLinePanel;
import com.vaadin.ui.Component;

public abstract class SnapshotView extends NavigatedDetailView implements TimeLineHost, SnapshotContext {

	private SnapshotHandler selectedHandler;
	private SnapshotHandler compareHandler;
	private NoVmSelectedView noDataView;

	protected SnapshotView(String windowName, ViewEnvironment env) {
		super(windowName, env);
	}
	
	protected abstract SnapshotNavigationBar createSnapshotNavBar();
	
	protected abstract AbstractSnapshotView createTimelinePanel();
	
	@Override
	protected void postConstruct() {
		// Both handlers are built before super.postConstruct, so they are non-null for anything it
		// sets up that asks this context for them.
		selectedHandler = new SnapshotHandler(this);
		selectedHandler.addListener((s, d) -> {
			// When d (the visibility flag) is set, the detail panel is hidden; otherwise its chart
			// is redrawn if the panel is shown. The snapshot display is refreshed in both cases.
			if (d) {
				hideDetailPanel();
			} else {
				refreshDetailContent();
			}
			refreshSnapshot();
		});
		compareHandler = new SnapshotHandler(this);
		compareHandler.addListener((s, d) -> {
			refreshSnapshot();
		});
		super.postConstruct();
	}
	
	@Override
	public long getCurrentEndTime() {
		return selectedHandler.getSnapshot().getTimestamp();
	}

	@Override
	public void updateData() {
		// Reloads the selected snapshot before the base update runs.
		selectedHandler.reload();
		super.updateData();
	}

	@Override
	public SnapshotHandler getSelectedHandler() {
		return selectedHandler;
	}

	@Override
	public SnapshotHandler getCompareHandler() {
		return compareHandler;
	}


	@Override
	public void setSnapshotsEnabled(boolean enabled) {
		getProgressHandler().setActive(enabled);
	}
	
	protected abstract void updateSnapshots(Snapshot selected, Snapshot compared);
	
	protected SnapshotNavigationBar getSnapshotNavBar() {
		return (SnapshotNavigationBar) super.getNavigationBar();
	}
	
	public void refreshSnapshot() {
		if (selectedHandler.getSnapshot() == null) {
			showNoDataDisplay();
		} else {
			// The compare handler's snapshot may be null here, for example after a VM selection
			// change or after the comparison is collapsed.
			updateSnapshots(selectedHandler.getSnapshot(), compareHandler.getSnapshot());
		}
	}

	@Override
	public void vmSelectionChanged() {
		super.vmSelectionChanged();
		selectedHandler.setSnapshot(null);
		compareHandler.setSnapshot(null);
		showNoDataDisplay();
	}

	@Override
	public void switchTime(long time) {
		selectedHandler.selectTime(time);
	}

	protected AbstractSnapshotView getTimelinePanel() {
		return (AbstractSnapshotView) super.getDetailPanel();
	}

	private void refreshDetailContent() {
		TimeLinePanel timelinePanel = getTimelinePanel();
		if (timelinePanel != null && isDetailPanelVisible()) {
			timelinePanel.refreshContent();
		}
	}

	@Override
	protected void showNoDataDisplay() {
		SnapshotNavigationBar bar = getSnapshotNavBar();
		// NoVmSelectedView is shown only when the bar forbids selection and a group is selected;
		// the view is created once and then reused.
		if (!bar.isSelectionAllowed() && isGroupSelected()) {
			if (noDataView == null) {
				noDataView = new NoVmSelectedView();
			}
			getContainer().setContent(noDataView);
			hideDetailPanel();
		} else {
			super.showNoDataDisplay();
		}
	}
	
	@Override
	protected NavigationBarComponent getNavigationBar() {
		return getSnapshotNavBar();
	}
	
	@Override
	protected NavigationBarComponent createNavigationBar() {
		return createSnapshotNavBar();
	}

	@Override
	protected Component getDetailPanel() {
		return getTimelinePanel();
	}
	
	@Override
	protected Component createDetailPanel() {
		return createTimelinePanel();
	}
}
