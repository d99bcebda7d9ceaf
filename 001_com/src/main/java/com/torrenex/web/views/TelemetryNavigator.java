package com.torrenex.web.views;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.b.inbox.InboxType;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.CustomTelemetryInfo;
import com.torrenex.data.vmdata.CustomTelemetryNodeIdentifier;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.remote.api.AgentService;
import com.torrenex.util.TimeSlot;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.main.ContentPanel;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.dashboard.DashboardView;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.ViewNode;
import com.torrenex.web.views.data.common.DataView;
import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;
import com.torrenex.web.views.data.common.transaction.TransactionView;
import com.torrenex.web.views.data.enduser.EndUserView;
import com.torrenex.web.views.data.mbean.MBeanBrowserView;
import com.torrenex.web.views.data.memory.MemoryView;
import com.torrenex.web.views.data.sample.MethodSamplingView;
import com.torrenex.web.views.data.snapshotfiles.SnapshotFilesView;
import com.torrenex.web.views.data.telemetry.CustomTelemetryNode;
import com.torrenex.web.views.data.telemetry.CustomTelemetryOverviewView;
import com.torrenex.web.views.data.telemetry.ProbeTelemetryNode;
import com.torrenex.web.views.data.telemetry.TelemetryNode2;
import com.torrenex.web.views.data.telemetry.TelemetryOverviewView;
import com.torrenex.web.views.data.telemetry.TelemetryView;
import com.torrenex.web.views.data.transactions.CallTreeView;
import com.torrenex.web.views.data.transactions.HotSpotsView;
import com.torrenex.web.views.data.transactions.OverdueView;
import com.torrenex.web.views.data.transactions.ProbeHotspotsTab;
import com.torrenex.web.views.inbox.InboxView;
import com.torrenex.web.views.sparklines.VmsView;
import com.vaadin.data.TreeData;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Tree;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data views of the main window: a tree of the views on the left, the opened views as tabs on
 * the right. It holds the VM selection of its views (through a {@link DataViewContext}), keeps a
 * history of the views shown for going back, and passes refresh, client actions and inbox events
 * on to the view shown.
 */
public class TelemetryNavigator extends ContentPanel {

	private final DataViewContext context = new DataViewContext(this);
	private final TreeData<ViewNode> treeData = new TreeData<>();
	private final Tree<ViewNode> tree = new Tree<>();
	private final TabSheet tabSheet = new TabSheet();
	private final Map<String, ViewNode> nodes = new HashMap<>();
	private final Map<String, DataView> views = new HashMap<>();
	private final List<String> history = new ArrayList<>();
	private final List<String> customTelemetryNames = new ArrayList<>();
	private VM selectedVm;
	private boolean navigating;

	public TelemetryNavigator() {
		setSizeFull();
		buildTree();
		tree.setDataProvider(new TreeDataProvider<>(treeData));
		tree.setSizeFull();
		tree.addItemClickListener((Tree.ItemClickListener<ViewNode> & Serializable) e -> showNode(e.getItem()));
		tabSheet.setSizeFull();
		tabSheet.setCloseHandler((TabSheet.CloseHandler & Serializable) (sheet, component) -> {
			views.values().remove(component);
			sheet.removeComponent(component);
		});
		tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) e -> onViewShown());
		HorizontalSplitPanel split = new HorizontalSplitPanel(tree, tabSheet);
		split.setSplitPosition(20);
		split.setSizeFull();
		addComponentsAndExpand(split);
		showNode(nodes.get(DashboardView.DASHBOARD_ID));
	}

	/**
	 * The navigator that holds the component, null if it is not inside one.
	 */
	public static TelemetryNavigator forComponent(Component component) {
		return UiUtils.findAncestorOfClass(component, TelemetryNavigator.class);
	}

	@Override
	public boolean hidesHeader() {
		return false;
	}

	public TabSheet getTabSheet() {
		return tabSheet;
	}

	public VM getSelectedVm() {
		return selectedVm;
	}

	public DataView getShownView() {
		return (DataView) tabSheet.getSelectedTab();
	}

	public List<String> getCustomTelemetryNames() {
		return customTelemetryNames;
	}

	private void buildTree() {
		addNode(null, new ViewNode(DashboardView.class, DashboardView.DASHBOARD_ID, DashboardView.TITLE));
		addNode(null, new ViewNode(VmsView.class, VmsView.VMS_VIEW_ID, VmsView.VIEW_TITLE));
		addNode(null, new ViewNode(InboxView.class, InboxView.INBOX_ID, InboxView.TITLE) {
			@Override
			public DataView createView(DataViewContext context) {
				return new InboxView(context.getNavigator());
			}
		});
		ViewNode telemetries = addNode(null,
				new ViewNode(TelemetryOverviewView.class, TelemetryOverviewView.VIEW_ID, TelemetryOverviewView.TITLE));
		ViewNode customTelemetries = addNode(null, new ViewNode(CustomTelemetryOverviewView.class,
				CustomTelemetryOverviewView.OVERVIEW_ID, CustomTelemetryOverviewView.TITLE));
		addTelemetryNodes(telemetries, customTelemetries);
		addNode(null, new ViewNode(CallTreeView.class, CallTreeView.HISTORY_TARGET_ID, CallTreeView.TITLE));
		addNode(null, new ViewNode(HotSpotsView.class, HotSpotsView.HISTORY_TARGET_ID, HotSpotsView.TITLE));
		addNode(null, new ViewNode(OverdueView.class, OverdueView.HISTORY_TARGET_ID, OverdueView.TITLE));
		for (ProbeType probe : ProbeType.values()) {
			addNode(null, new ProbeHotspotsTab(probe));
		}
		addNode(null, new ViewNode(EndUserView.class, EndUserView.TARGET_ID, EndUserView.TITLE));
		addNode(null, new ViewNode(MethodSamplingView.class, MethodSamplingView.HISTORY_ID, MethodSamplingView.TITLE));
		addNode(null, new ViewNode(MemoryView.class, MemoryView.HISTORY_TARGET_ID, MemoryView.TITLE));
		addNode(null, new ViewNode(MBeanBrowserView.class, MBeanBrowserView.HISTORY_TARGET_ID, MBeanBrowserView.TITLE));
		addNode(null, new ViewNode(SnapshotFilesView.class, SnapshotFilesView.HISTORY_ID, SnapshotFilesView.TITLE));
	}

	/**
	 * One node for each visible standard telemetry (a probe's telemetry named by its probe, with its
	 * hot spots in the point menu) and each custom telemetry the server knows.
	 */
	private void addTelemetryNodes(ViewNode telemetries, ViewNode customTelemetries) {
		TorrenexApplication app = TorrenexApplication.getInstance();
		if (app == null || app.getRemoteService() == null) {
			return;
		}
		try {
			AgentService service = app.getRemoteService();
			for (TelemetryType type : service.getTelemetryTypes().values()) {
				String mainId = type.getTelemetryIdentifier().getMainId();
				if (type.isVisible() && !mainId.equals(Telemetry.CUSTOM.getMainId()) && !nodes.containsKey(TelemetryView.VIEW_ID + mainId)) {
					TorrenexProbe probe = TorrenexProbe.getByTelemetryMainId(mainId);
					ProbeType probeType = probe == null ? null : ProbeType.forProbe(probe);
					addNode(telemetries, probeType == null ? new TelemetryNode2(type.getName(), mainId) : new ProbeTelemetryNode(probeType));
				}
			}
			CustomTelemetryInfo info = service.getCustomTelemetryInfo();
			if (info != null) {
				for (CustomTelemetryNodeIdentifier identifier : info.getCustomTelemetryNodeIdentifiers()) {
					customTelemetryNames.add(identifier.getName());
					addNode(customTelemetries, new CustomTelemetryNode(identifier));
				}
			}
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
	}

	private ViewNode addNode(ViewNode parent, ViewNode node) {
		treeData.addItem(parent, node);
		nodes.put(node.getId(), node);
		return node;
	}

	/**
	 * Opens the view of the node in its tab, creating it on first use, and shows it.
	 */
	public DataView showNode(ViewNode node) {
		DataView view = views.get(node.getId());
		if (view == null) {
			try {
				view = node.createView(context);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot create view " + node, e);
			}
			views.put(node.getId(), view);
			TabSheet.Tab tab = tabSheet.addTab(view, node.toString(), view.getViewIcon());
			tab.setClosable(true);
		}
		if (tabSheet.getSelectedTab() == view) {
			onViewShown();
		} else {
			tabSheet.setSelectedTab(view);
		}
		return view;
	}

	private void onViewShown() {
		DataView view = getShownView();
		if (view == null) {
			return;
		}
		String id = idOf(view);
		boolean added = !navigating && (history.isEmpty() || !history.get(history.size() - 1).equals(id));
		if (added) {
			history.add(id);
		}
		TorrenexApplication app = TorrenexApplication.getInstance();
		if (app != null) {
			app.addDataListener(view);
			// The URI fragment names the view, so the browser's back button returns to it
			// (TorrenexApplication.goBack).
			if (added) {
				app.getPage().setUriFragment(id, false);
			}
		}
		view.select();
		view.updateData();
	}

	private String idOf(DataView view) {
		for (Map.Entry<String, DataView> entry : views.entrySet()) {
			if (entry.getValue() == view) {
				return entry.getKey();
			}
		}
		return view.getHistoryTargetId();
	}

	private ViewNode nodeOf(Class<?> viewClass) {
		for (ViewNode node : nodes.values()) {
			if (node.getViewClass() == viewClass) {
				return node;
			}
		}
		throw new IllegalArgumentException("No view node for " + viewClass.getName());
	}

	@SuppressWarnings("unchecked")
	public <T extends DataView> T showView(Class<T> viewClass) {
		return (T) showNode(nodeOf(viewClass));
	}

	/**
	 * Shows a transaction view at the given time, in the transaction interval of the time line
	 * interval when there is one.
	 */
	public <T extends DataView> T showView(Class<T> viewClass, Date time, TimeSlot.Interval2 interval) {
		T view = showView(viewClass);
		showTime(view, time, interval);
		return view;
	}

	private void showTime(DataView view, Date time, TimeSlot.Interval2 interval) {
		if (view instanceof TransactionView) {
			TransactionView transactionView = (TransactionView) view;
			for (TransactionTreeInterval treeInterval : TransactionTreeInterval.values()) {
				if (treeInterval.getTimestampInterval() == interval) {
					transactionView.getNavigationBar().setSelectedInterval(treeInterval);
				}
			}
			transactionView.switchTime(time.getTime());
		}
	}

	/**
	 * The probe hot spots of the probe at the given time.
	 */
	public DataView showHotSpots(ProbeType probe, Date time, TimeSlot.Interval2 interval, TelemetryNode node) {
		DataView view = showNode(nodes.get(new ProbeHotspotsTab(probe).getId()));
		showTime(view, time, interval);
		return view;
	}

	/**
	 * A transaction view in the given interval, showing the given transaction and policy.
	 */
	public DataView navigateTo(Class<? extends DataView> viewClass, TransactionTreeInterval interval, String transaction,
			PolicyEventType eventType) {
		DataView view = showView(viewClass);
		if (view instanceof AbstractTransactionView) {
			AbstractTransactionView<?> transactionView = (AbstractTransactionView<?>) view;
			transactionView.getNavigationBar().setSelectedInterval(interval);
			transactionView.setPolicy(transaction, eventType);
			transactionView.updateData();
		}
		return view;
	}

	/**
	 * Runs a navigation that may show several views one after another; only the view shown at the
	 * end enters the history.
	 */
	public void navigate(Runnable navigation) {
		navigating = true;
		try {
			navigation.run();
		} finally {
			navigating = false;
		}
		onViewShown();
	}

	/**
	 * The telemetry of a VM, as a click on a sparkline asks for it.
	 */
	public DataView showTelemetry(VmIdentifier vmIdentifier, TelemetryType type, SparkLineRange range) {
		try {
			AgentService service = TorrenexApplication.getInstance().getRemoteService();
			selectVm(service.getVmDataById(vmIdentifier, range, new ArrayList<>()).getVm());
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
		for (ViewNode node : nodes.values()) {
			if (node instanceof TelemetryNode2
					&& ((TelemetryNode2) node).getTelemetryId().equals(type.getTelemetryIdentifier().getMainId())
					|| node instanceof CustomTelemetryNode
					&& ((CustomTelemetryNode) node).getIdentifier().getName().equals(type.getName())) {
				return showNode(node);
			}
		}
		return showView(TelemetryOverviewView.class);
	}

	/**
	 * Selects the VM (null for all VMs) for every view and reloads the view shown.
	 */
	public void selectVm(VM vm) {
		selectedVm = vm;
		for (DataView view : views.values()) {
			view.vmSelectionChanged();
		}
		DataView shown = getShownView();
		if (shown != null) {
			shown.updateData();
		}
	}

	public <T extends DataView> T openDataView(Class<T> viewClass, VM vm) {
		selectVm(vm);
		return showView(viewClass);
	}

	/**
	 * Shows the view with the history id truncateAfter again and forgets the views shown after
	 * it; a view id not in the history (the browser's forward button) shows that view anew;
	 * without either (or with null), the view shown before the current one.
	 */
	public void goBack(String truncateAfter) {
		int index = truncateAfter == null ? -1 : history.lastIndexOf(truncateAfter);
		if (index < 0 && nodes.containsKey(truncateAfter)) {
			showNode(nodes.get(truncateAfter));
			return;
		}
		if (index < 0) {
			index = history.size() - 2;
		}
		if (index < 0) {
			return;
		}
		String id = history.get(index);
		history.subList(index + 1, history.size()).clear();
		DataView view = views.get(id);
		navigating = true;
		try {
			if (view != null) {
				tabSheet.setSelectedTab(view);
			} else if (nodes.containsKey(id)) {
				showNode(nodes.get(id));
			}
		} finally {
			navigating = false;
		}
	}

	@Override
	public void refreshTriggered() {
		refreshChildren(getShownView());
	}

	@Override
	public void clientAction(String actionName, int value) {
		sendClientAction(getShownView(), actionName, value);
	}

	@Override
	public void handleEvents(Set<InboxType> types) {
		handleEventsFor(getShownView(), types);
	}
}
