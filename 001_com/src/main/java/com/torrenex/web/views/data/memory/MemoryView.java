/*
 * Shows heap snapshots of the selected VM in a grid and lets the user take new ones. When the base
 * class reports a selected snapshot and an optional comparison snapshot, updateSnapshots fetches
 * each heap and converts it to the aggregation level chosen in the MemoryNavigationBar.
 * refreshTable then puts either a flat grid or a diff grid into the content area, filtered by the
 * SearchFilterBar. The PeriodicHeapView serves as both the timeline panel and the detail panel,
 * and charts one class chosen through showEntryDetail. Taking a snapshot runs the remote call in
 * the background and hands each UI change to the application's access method.
 */
package com.torrenex.web.views.data.memory;

import com.torrenex.agent.config.VmType;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.snapshot.heap.HeapEntry;
import com.torrenex.data.snapshot.heap.HeapValueType;
import com.torrenex.data.snapshot.heap.HeapViewType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.filterbar.FilterApplier;
import com.torrenex.web.common.filterbar.SearchFilterBar;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.vmtree.VmTreeSelector;
import com.torrenex.web.views.data.common.snapshot.AbstractSnapshotView;
import com.torrenex.web.views.data.common.snapshot.SnapshotNavigationBar;
import com.torrenex.web.views.data.common.snapshot.SnapshotView;
import com.torrenex.web.views.data.common.timeline.InfoView;
import com.torrenex.web.views.data.common.timeline.NavigationBarComponent;
import com.torrenex.web.views.widgets.MessagePanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The main UI for the memory tab
 */
public class MemoryView extends SnapshotView implements ClientActionHandler, FilterApplier {

	public static final String TITLE = "Memory";

	public static final String HISTORY_TARGET_ID = "memory";

	/**
	 * Shown when no comparison snapshot is selected, and also the grid that every client-side row
	 * action is applied to.
	 */
	private MemoryGridPanel flatGrid;

	/**
	 * Shown instead of flatGrid while a comparison snapshot is selected.
	 */
	private DiffHeapGrid diffGrid;

	private SearchFilterBar filterBar;

	/**
	 * Heap of the selected snapshot, already converted to the current aggregation level; null
	 * until updateSnapshots has run.
	 */
	private HeapData heapData;

	/**
	 * Heap of the comparison snapshot, or null when none is selected; whether it is null decides
	 * which grid refreshTable shows.
	 */
	private HeapData compareHeapData;

	/**
	 * Created on first use by showNoDataDisplay and reused after that.
	 */
	private MemorySnapshotHint poolPanel;

	public MemoryView(DataViewContext viewContext) {
		super(TITLE, viewContext);
		postConstruct();
	}

	@Override
	protected void postConstruct() {
		super.postConstruct();

		// refreshTable, filterEntries and setBusy use these fields without null checks, so they
		// must be built before any snapshot update or filter event arrives.
		flatGrid = new MemoryGridPanel();
		diffGrid = new DiffHeapGrid();

		filterBar = new SearchFilterBar(this);
	}

	/**
	 * @return the heap (if a snapshot is displayed)
	 */
	public HeapData getHeapData() {
		return heapData;
	}

	@Override
	protected MessagePanel createNoDataDisplay() {
		return new InfoView("Navigate to a previous snapshot or take a new snapshot");
	}

	@Override
	protected AbstractSnapshotView createTimelinePanel() {
		return new PeriodicHeapView(this);
	}

	@Override
	public SnapshotType getSnapshotType() {
		return SnapshotType.HEAP;
	}

	@Override
	protected SnapshotNavigationBar createSnapshotNavBar() {
		return new MemoryNavigationBar(this);
	}

	/**
	 * Try to take a new heap snapshot
	 */
	public void takeSnapshot() {
		Snapshot snapshot = getSelectedHandler().getSnapshot();

		VM vm;
		// With no snapshot displayed, the target is the selected VM; otherwise the new snapshot is
		// taken from the VM of the displayed snapshot.
		if (snapshot == null) {
			vm = getSelectedVm();

			// A pool VM is not snapshotted itself: its connected peers are offered in a selector
			// and the method returns without a request, while the selector callback later shows
			// the chosen peer and requests the snapshot for it.
			if (vm.getType() == VmType.POOL) {
				// use tree selector to let the user select one of the pooled VMs
				try {
					Collection<VM> vms = getServerConnection().getVmPeers(vm);
					new VmTreeSelector(vms, selection -> {
						// An empty selection does nothing.
						if (selection.size() > 0) {
							showVm((VM) selection.get(0).getMemento());
							requestSnapshot((VM) selection.get(0).getMemento());
						}
					}, "The following pool VMs are connected. Please choose one VM for the memory snapshot.")
							.open();
				} catch (RemoteException ex) {
					TorrenexApplication.showConnectionError(ex);
				}
				return;
			}
		} else {
			vm = snapshot.getVm();
		}
		requestSnapshot(vm);
	}

	private void requestSnapshot(VM vm) {
		// Disables the navigation controls and both grids while the snapshot is taken; each
		// handled outcome below enables them again.
		setBusy(false);

		TorrenexApplication app = TorrenexApplication.getInstance();
		AgentService serverConnection = getServerConnection();
		// The remote call runs off the UI thread, and every UI change is passed to app.access
		// instead of being made on the background thread.
		app.runInBackground((Runnable) () -> {
			try {
				Snapshot snapshot = serverConnection.takeMemorySnapshot(vm);

				app.access(() -> {
					setBusy(true);

					// A null result is reported as an unconnected JVM; otherwise the timeline is
					// moved to the snapshot's timestamp before the snapshot is shown.
					if (snapshot == null) {
						Notification.show("No snapshot can be taken because the JVM is not connected.",
								Notification.Type.WARNING_MESSAGE);
					} else {
						getSelectedHandler().selectTime(snapshot.getTimestamp());
						getSelectedHandler().showSnapshot(snapshot);
					}
				});
			} catch (RemoteException ex) {
				app.access(() -> {
					setBusy(true);
					TorrenexApplication.showConnectionError(ex);
				});
			} catch (SecurityException ex) {
				app.access(() -> {
					setBusy(true);
					UiUtils.showSecurityError(ex);
				});
			}
		});
	}

	private void setBusy(boolean active) {
		getHeapControls().setActive(active);

		flatGrid.setEnabled(active);
		diffGrid.setEnabled(active);
	}

	@Override
	protected void updateSnapshots(Snapshot selectedSnapshot, Snapshot compareSnapshot) {
		try {
			heapData = fetchHeapData(selectedSnapshot);
			// The comparison heap is fetched only when a comparison snapshot exists; leaving it
			// null makes refreshTable use the flat grid.
			if (compareSnapshot == null) {
				compareHeapData = null;
			} else {
				compareHeapData = fetchHeapData(compareSnapshot);
			}
			refreshTable();
		} catch (RemoteException ex) {
			TorrenexApplication.showConnectionError(ex);
		}
	}

	private HeapData fetchHeapData(Snapshot snapshot) throws RemoteException {
		HeapData rawHeapData = getServerConnection().getHeapData(snapshot);
		// The stored heap is already converted, so a change of aggregation level only shows after
		// another updateSnapshots call.
		return getHeapViewType().getActualHeapData(rawHeapData);
	}

	private void refreshTable() {
		// apply filter
		if (compareHeapData == null) {
			flatGrid.setDataProvider(new HeapEntryList(filterEntries(heapData.getEntries())));
			showTable(flatGrid);
		} else {
			diffGrid.setDataProvider(new HeapDiffContainer(filterEntries(heapData.getEntries()),
					filterEntries(compareHeapData.getEntries())));
			showTable(diffGrid);
		}
	}

	private List<HeapEntry> filterEntries(List<HeapEntry> entries) {
		// A null matcher means no filter text; the original list is then returned as is, not
		// copied.
		Matcher matcher = filterBar.getMatcher();
		if (matcher == null) {
			return entries;
		} else {
			List<HeapEntry> copy = new ArrayList<>();
			for (HeapEntry entry : entries) {
				// The one matcher is reused for each entry through reset, and find accepts a match
				// anywhere in the class name, so the filter text Map keeps java.util.HashMap.
				matcher.reset(entry.getClassName());
				if (matcher.find()) {
					copy.add(entry);
				}
			}
			return copy;
		}
	}

	private void showTable(MemoryGrid<?> grid) {
		// A new layout is built on every refresh; the grid gets expand ratio 1 so it takes all the
		// height the filter bar below it leaves.
		VerticalLayout container = new VerticalLayout();
		container.setSizeFull();
		container.setMargin(false);

		container.addComponent(grid);
		container.setExpandRatio(grid, 1.0F);

		container.addComponent(filterBar);
		getContainer().setContent(container);
	}

	@Override
	public void applyFilter() {
		// Filters the heap data that was already fetched again, without another server call.
		refreshTable();
	}

	protected PeriodicHeapView getPeriodicView() {
		// Calls super.getTimelinePanel because the getTimelinePanel override below delegates back
		// to this method, so a call without super would recurse endlessly.
		return (PeriodicHeapView) super.getTimelinePanel();
	}

	public void showEntryDetail(HeapEntry entry, HeapValueType valueType) {
		PeriodicHeapView view = getPeriodicView();
		// The detail panel opens only if the periodic view reports data for the chosen entry.
		view.selectEntry(entry, valueType);

		if (view.isDataAvailable()) {
			showDetailPanel();
		}
	}

	protected MemoryNavigationBar getHeapControls() {
		// Uses super for the same reason as getPeriodicView: getSnapshotNavBar and
		// getNavigationBar here delegate back to this method.
		return (MemoryNavigationBar) super.getSnapshotNavBar();
	}

	public HeapViewType getHeapViewType() {
		return getHeapControls().getAggregationLevel();
	}

	@Override
	public void clientSideAction(String actionName, int rowIndex) {
		// Row actions are resolved against the flat grid by row index.
		flatGrid.applyToEntry(actionName, rowIndex, this);
	}

	@Override
	protected void showNoDataDisplay() {
		VM vm = getSelectedVm();
		// For a pool VM, a hint panel tied to the navigation controls replaces the default empty
		// message, and the detail panel is hidden.
		if (vm != null && vm.getType() == VmType.POOL) {
			if (poolPanel == null) {
				poolPanel = new MemorySnapshotHint(getHeapControls());
			}
			hideDetailPanel();
			getContainer().setContent(poolPanel);
		} else {
			super.showNoDataDisplay();
		}
	}

	@Override
	public String getHistoryTargetId() {
		return "memory";
	}

	/**
	 * The periodic view and the navigation bar each fill two roles, timeline and detail panel,
	 * snapshot and general navigation bar; the create methods below delegate the same way.
	 */
	@Override
	protected AbstractSnapshotView getTimelinePanel() {
		return getPeriodicView();
	}

	@Override
	protected SnapshotNavigationBar getSnapshotNavBar() {
		return getHeapControls();
	}

	@Override
	protected NavigationBarComponent getNavigationBar() {
		return getHeapControls();
	}

	@Override
	protected NavigationBarComponent createNavigationBar() {
		return createSnapshotNavBar();
	}

	@Override
	protected Component getDetailPanel() {
		return getPeriodicView();
	}

	@Override
	protected Component createDetailPanel() {
		return createTimelinePanel();
	}

}
