package com.torrenex.web.views.data.common.snapshot;

import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotAvailableState;
import com.torrenex.data.vmdata.VM;
import com.torrenex.remote.api.AgentService;
import com.torrenex.util.Direction;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Holds the snapshot that a snapshot view shows (or compares with) for the VM of its context:
 * loads the latest one, the one nearest a time, the previous or next one, or one picked from the
 * list of all, and tells its listeners when it changes.
 */
public class SnapshotHandler implements Serializable {

	private static final SnapshotAvailableState NONE_AVAILABLE = new SnapshotAvailableState(false, false);

	private final SnapshotContext context;
	private final List<SnapshotListener> listeners = new ArrayList<>();
	private Snapshot snapshot;
	private SnapshotAvailableState availableState = NONE_AVAILABLE;

	public SnapshotHandler(SnapshotContext context) {
		this.context = context;
	}

	public void addListener(SnapshotListener listener) {
		listeners.add(listener);
	}

	public Snapshot getSnapshot() {
		return snapshot;
	}

	/**
	 * Shows the snapshot (null for none); the listeners hear of it if it differs from the shown
	 * one.
	 */
	public void setSnapshot(Snapshot newSnapshot) {
		if (Objects.equals(snapshot, newSnapshot)) {
			return;
		}
		boolean visibilityChanged = (snapshot == null) != (newSnapshot == null);
		snapshot = newSnapshot;
		updateAvailableState();
		for (SnapshotListener listener : new ArrayList<>(listeners)) {
			listener.snapshotChanged(newSnapshot, visibilityChanged);
		}
	}

	public void showSnapshot(Snapshot newSnapshot) {
		setSnapshot(newSnapshot);
	}

	/**
	 * Whether there are snapshots before and after the shown one (before now without one).
	 */
	public SnapshotAvailableState getAvailableState() {
		return availableState;
	}

	/**
	 * Shows the latest snapshot of the VM if none is shown yet, otherwise checks again what is
	 * available around the shown one.
	 */
	public void reload() {
		VM vm = getVm();
		if (vm == null) {
			setSnapshot(null);
			return;
		}
		if (snapshot == null) {
			try {
				setSnapshot(getService().getSnapshot(vm, context.getSnapshotType(), getService().getServerTime(), Direction.PREVIOUS));
			} catch (RemoteException e) {
				TorrenexApplication.showConnectionError(e);
			}
		}
		updateAvailableState();
	}

	/**
	 * Shows the snapshot nearest the time.
	 */
	public void selectTime(long time) {
		VM vm = getVm();
		if (vm == null) {
			return;
		}
		try {
			Snapshot found = getService().getSnapshot(vm, context.getSnapshotType(), time, Direction.CURRENT);
			if (found != null) {
				setSnapshot(found);
			}
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
	}

	/**
	 * Shows the snapshot before or after the shown one; nothing changes where there is none.
	 */
	public void navigate(Direction direction) {
		VM vm = getVm();
		if (vm == null) {
			return;
		}
		try {
			long time = snapshot != null ? snapshot.getTimestamp() : getService().getServerTime();
			Snapshot found = getService().getSnapshot(vm, context.getSnapshotType(), time, direction);
			if (found != null) {
				setSnapshot(found);
			}
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
	}

	/**
	 * Opens a dialog with all snapshots of the VM; OK shows the one chosen.
	 */
	public void openSelector() {
		VM vm = getVm();
		if (vm == null) {
			return;
		}
		Collection<Snapshot> snapshots;
		try {
			snapshots = getService().getSnapshots(vm, context.getSnapshotType(), 0, getService().getServerTime());
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
			return;
		}
		new SelectDialog(snapshots == null ? Collections.emptyList() : snapshots).open();
	}

	private void updateAvailableState() {
		VM vm = getVm();
		if (vm == null) {
			availableState = NONE_AVAILABLE;
			return;
		}
		try {
			long time = snapshot != null ? snapshot.getTimestamp() : getService().getServerTime();
			availableState = getService().getSnapshotAvailability(vm, context.getSnapshotType(), time);
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
			availableState = NONE_AVAILABLE;
		}
	}

	/**
	 * Snapshots belong to one VM: with a group selected there is none.
	 */
	private VM getVm() {
		VM vm = context.getSelectedVm();
		return vm == null || vm.isGroupNode() ? null : vm;
	}

	private AgentService getService() {
		return TorrenexApplication.getInstance().getRemoteService();
	}

	@SuppressWarnings("serial")
	private class SelectDialog extends ButtonDialog {
		private final Grid<Snapshot> grid = new Grid<>();

		SelectDialog(Collection<Snapshot> snapshots) {
			grid.setItems(snapshots);
			grid.addColumn(s -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(s.getTimestamp())))
					.setCaption("Time");
			grid.addColumn(s -> s.isPeriodic() ? "periodic" : "manual").setCaption("Kind");
			grid.setWidthFull();
			initWindow();
		}

		@Override
		protected String getTitle() {
			return "Select Snapshot";
		}

		@Override
		protected DialogHeader getHeader() {
			return new DialogHeader("browse.svg", "Select a snapshot");
		}

		@Override
		protected void buildContent(VerticalLayout content) {
			content.addComponent(grid);
		}

		@Override
		public void onOk() {
			grid.getSelectedItems().stream().findFirst().ifPresent(SnapshotHandler.this::setSnapshot);
			super.onOk();
		}
	}
}
