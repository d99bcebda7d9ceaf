package com.torrenex.web.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.client.ServerLocator;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.TimelineType;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.vaadin.CustomChart;
import com.torrenex.web.views.dashboard.alerts.AlertsDialog;
import com.torrenex.web.views.dashboard.alerts.TimelineComponent;
import com.torrenex.web.views.data.alerts.AlertTable;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.Window;
import com.google.inject.Injector;
import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.server.telemetry.SampleRate;
import com.torrenex.web.views.data.ViewNode;
import com.torrenex.web.views.data.common.telemetry.TelemetryAction;
import com.torrenex.web.views.data.telemetry.ProbeTelemetryView;
import com.vaadin.data.TreeData;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Tree;
import java.lang.reflect.Field;
import com.torrenex.server.TorrenexServer;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.heap.HeapEntry;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.web.views.data.common.transaction.TransactionNavigationBar;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.RemoteServer;
import com.torrenex.util.Direction;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeNode;
import com.torrenex.web.views.data.common.DataView;
import com.torrenex.web.views.data.common.timeline.TimeLinePanel;
import com.torrenex.web.views.data.memory.DiffHeapGrid;
import com.torrenex.web.views.data.memory.HeapDiffContainer;
import com.torrenex.web.views.data.memory.HeapEntryRow;
import com.torrenex.web.views.data.memory.MemoryView;
import com.torrenex.web.views.data.sample.MethodSamplingView;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.web.views.data.telemetry.AbstractTelemetryView;
import com.torrenex.web.views.data.transactions.CumulatedBacktraceNode;
import com.torrenex.web.views.data.transactions.HotSpotsView;
import com.torrenex.web.views.data.transactions.ProbeHotspotsChooser;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.util.TimeSlot;
import com.torrenex.web.views.inbox.InboxView;
import com.torrenex.web.views.sparklines.VmTreeGrid;
import com.torrenex.web.views.sparklines.VmsView;
import com.torrenex.web.views.vms.tree.AbstractVmNode;
import com.torrenex.web.views.vms.tree.VmNode;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.WebTestServer;
import com.torrenex.web.application.main.MainWindow;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.NarrowDateTimeField;
import com.torrenex.web.views.dashboard.DashboardView;
import com.torrenex.web.views.dashboard.problems.ProblemItem;
import com.torrenex.web.views.dashboard.problems.ProblemsView;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.torrenex.web.views.dashboard.problems.ProblemsComponent;
import com.torrenex.web.views.dashboard.problems.ProblemsConfigWindow;
import com.torrenex.data.user.viewsettings.DashboardSettings;
import com.torrenex.data.user.viewsettings.ProblemPolicyEventConfig;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.web.views.data.common.transactiontree.SplitTransactionTreeHandler;
import com.torrenex.web.views.data.transactions.CallTreeView;
import com.torrenex.web.config.common.mbean.MBeanBrowser;
import com.torrenex.web.config.common.mbean.MBeanNode;
import com.torrenex.web.config.common.mbean.ObjectNameTree;
import com.torrenex.web.views.data.enduser.EndUserTreeGrid;
import com.torrenex.web.views.data.enduser.EndUserView;
import com.torrenex.web.views.data.mbean.MBeanBrowserView;
import com.torrenex.web.views.data.telemetry.AbstractOverviewView;
import com.torrenex.web.views.data.telemetry.CustomTelemetryOverviewView;
import com.torrenex.web.views.data.telemetry.TelemetryOverviewGrid;
import com.torrenex.web.views.data.telemetry.TelemetryOverviewView;
import com.torrenex.web.views.data.telemetry.TelemetryView;
import com.torrenex.web.views.export.ExportButton;
import com.torrenex.web.views.export.ExportWindow;
import com.torrenex.web.common.download.ResourceDownloader;
import com.torrenex.web.views.data.common.telemetry.TelemetryNavigationBar;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryNode;
import com.vaadin.server.ConnectorResource;
import com.vaadin.ui.Button;
import com.vaadin.server.ServerRpcManager;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.shared.ui.datefield.AbstractDateFieldServerRpc;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.components.grid.ItemClickListener;

import elemental.json.Json;
import elemental.json.JsonArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data views against the simulated data of a demo session: the real server runs in-process, a
 * UI opened with the "mock" parameter logs in over RMI, and the views are shown through its navigator.
 */
class DemoViewsTest {

	@TempDir
	static Path dataDirectory;
	private static TorrenexServer server;
	private static TorrenexApplication app;
	private static TelemetryNavigator navigator;

	@BeforeAll
	static void login() throws Exception {
		System.setProperty("torrenex.noRefresh", "true");
		server = WebTestServer.start(dataDirectory);
		// Through the RMI registry, as the web server reaches it.
		ServerLocator.setServer((RemoteServer) LocateRegistry.getRegistry("127.0.0.1", Integer.getInteger("torrenex.remoteServerPort")).lookup("server"));
		app = new TorrenexApplication();
		WebTestServer.open(app, "http://127.0.0.1/?mock");
		// A browser window wide enough for the views' full layouts.
		app.getPage().updateBrowserWindowSize(1600, 1000, true);
		assertFalse(app.getRemoteService().getAllVms().isEmpty());
		navigator = (TelemetryNavigator) ((MainWindow) app.getContent()).getContent();
	}

	@AfterAll
	static void stop() {
		server.shutdown();
	}

	@BeforeEach
	void current() {
		UI.setCurrent(app);
	}

	/** The first component of the type in the component tree. */
	static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof HasComponents) {
			for (Component child : (HasComponents) component) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The rows below the item, depth first. */
	static List<HierarchyItem> items(HierarchyItem item) {
		List<HierarchyItem> items = new ArrayList<>();
		for (HierarchyItem child : item.getChildren()) {
			items.add(child);
			items.addAll(items(child));
		}
		return items;
	}

	/** The names of the rows below the item, depth first. */
	static List<String> names(HierarchyItem item) {
		List<String> names = new ArrayList<>();
		for (HierarchyItem child : item.getChildren()) {
			names.add(child.getName());
			names.addAll(names(child));
		}
		return names;
	}

	/**
	 * The problem bars scale against the largest event count and share of the rows the dashboard's
	 * grid shows: the largest count fills its bar. Clicks on a bar, a widget, reach the grid, whose
	 * row click opens the call tree.
	 */
	@Test
	void dashboardProblemsScaleAgainstTheShownRows() {
		ProblemsView problems = find(navigator.showView(DashboardView.class), ProblemsView.class);
		List<ProblemItem> rows = problems.getDataProvider().getItems();
		assertFalse(rows.isEmpty());
		ProblemItem largest = rows.stream().max(Comparator.comparingLong(ProblemItem::getEventCount)).get();
		assertEquals(largest.getEventCount(), problems.getTotals().getMaxCount());
		assertEquals(1f, largest.toBarState().fraction, 1e-6);
		assertEquals(rows.stream().mapToDouble(ProblemItem::getCountFraction).max().getAsDouble(),
				problems.getTotals().getMaxFraction(), 1e-9);
		assertTrue(problems.getColumns().get(1).isHandleWidgetEvents());
	}

	/** An event type the dashboard settings lack, selected in the problems dialog, is in the settings after OK. */
	@Test
	void problemTypeNewToTheSettingsIsKeptOnOk() {
		ProblemsComponent problems = find(navigator.showView(DashboardView.class), ProblemsComponent.class);
		DashboardSettings settings = problems.getDashboardSettings();
		List<ProblemPolicyEventConfig> types = settings.getProblemPolicyEventTypes();
		settings.setProblemPolicyEventTypes(new ArrayList<>(types.subList(0, 3)));
		try {
			ProblemsConfigWindow window = new ProblemsConfigWindow(problems);
			for (Component box : find(window, GridLayout.class)) {
				if (box instanceof CheckBox && box.getCaption().startsWith(PolicyEventType.SLOW.toString())) {
					((CheckBox) box).setValue(true);
				}
			}
			window.getButtonBar().getOkButton().click();
			assertTrue(settings.getProblemPolicyEventTypes().stream().anyMatch(c -> c.getPolicyEventType() == PolicyEventType.SLOW && c.isSelected()));
		} finally {
			settings.setProblemPolicyEventTypes(types);
		}
	}

	/**
	 * Alerts of one category within the same two minutes of the last day stack into one column as
	 * high as their count, and the alert details at that point list all of them.
	 */
	@Test
	void dashboardAlertsOfTheLastDayGroupedInOneColumn() throws Exception {
		VM vm = app.getRemoteService().getAllVms().iterator().next();
		// An odd minute, where the day's points and alert columns lie.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MINUTE, 1 - calendar.get(Calendar.MINUTE) % 2);
		long column = calendar.getTimeInMillis();
		DashboardTimeline timeline = new DashboardTimeline(new long[720], SparkLineRange.LAST_DAY, 120_000, FrequencyUnit.PER_MINUTE, column);
		for (long time : new long[] {column - 43_000, column + 40_000, column + 50_000}) {
			timeline.getAlerts().add(new Alert(vm, time, LogCategory.WARNING, "Warning at " + time, vm));
		}
		TimelineComponent component = new TimelineComponent();
		component.update(timeline, SparkLineRange.LAST_DAY, null, TimelineType.ALL);

		Configuration configuration = find(component, CustomChart.class).getConfiguration();
		DataSeries warnings = (DataSeries) configuration.getSeries().get(1);
		assertEquals(1, warnings.getData().size());
		assertEquals(3, warnings.getData().get(0).getY().intValue());
		assertEquals(3, configuration.getyAxes().get(1).getMax().intValue());
		assertTrue(component.showAlerts(new Date(column)));
		Window dialog = app.getWindows().stream().filter(AlertsDialog.class::isInstance).findFirst().get();
		assertEquals(3, ((ListDataProvider<?>) find(dialog, AlertTable.class).getDataProvider()).getItems().size());
		app.removeWindow(dialog);
	}

	/** The call tree loads the transactions of the period; the filter bar keeps the matching rows. */
	@Test
	void callTreeLoadsAndFilters() {
		CallTreeView view = navigator.showView(CallTreeView.class);
		SplitTransactionTreeHandler<?> grid = find(view, SplitTransactionTreeHandler.class);
		List<String> all = names(grid.getDataProvider().getRoot());
		assertFalse(all.isEmpty());
		String last = all.get(all.size() - 1);
		view.getFilter().setFilterText(last);
		view.getFilter().triggerFilter();
		List<String> filtered = names(grid.getDataProvider().getRoot());
		assertTrue(filtered.contains(last));
		assertTrue(filtered.size() < all.size());
	}

	/**
	 * A row's "[time lines]" menu item, sent as the browser's script sends it, names the row in the
	 * time line's title; a probe row has no time line of its own, so the chart gets empty data.
	 */
	@Test
	void timeLineNamesTheChosenRow() {
		DataView view = navigator.showHotSpots(ProbeType.JDBC, new Date(), TimeSlot.Interval2.TEN_MINUTES, null);
		TransactionTreeItem row = (TransactionTreeItem) find(view, SplitTransactionTreeHandler.class).getDataProvider().getRoot().getChildren().get(0);
		JsonArray arguments = Json.createArray();
		arguments.set(0, TransactionTreeValueType.COUNT.name());
		arguments.set(1, row.getHandle());
		ServerRpcManager.getRpcProxy(JavaScript.getCurrent(), JavaScript.JavaScriptCallbackRpc.class)
				.call("torrenex.ActionHandler", arguments);
		assertTrue(shows(find(view, TimeLinePanel.class), "<b>" + HtmlUtils.escapedText(row.getName()) + "</b>"), row.getName());
	}

	/** Whether a label in the component tree holds the text. */
	static boolean shows(Component component, String text) {
		if (component instanceof Label && text.equals(((Label) component).getValue())) {
			return true;
		}
		if (component instanceof HasComponents) {
			for (Component child : (HasComponents) component) {
				if (shows(child, text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each transaction of the tree is a hot spot; the calls below it are listed under its
	 * cumulated backtraces.
	 */
	@Test
	void hotSpotsComputedFromTheTree() {
		HotSpotsView view = navigator.showView(HotSpotsView.class);
		HierarchyItem root = find(view, SplitTransactionTreeHandler.class).getDataProvider().getRoot();
		assertFalse(root.getChildren().isEmpty());
		for (HierarchyItem hotSpot : root.getChildren()) {
			TransactionTree node = ((TransactionTreeNode) hotSpot).getTransactionTree();
			if (node.getChildCount() > 0) {
				assertEquals(1, hotSpot.childCount());
				HierarchyItem backtraces = hotSpot.getChildren().get(0);
				assertEquals(CumulatedBacktraceNode.TITLE, backtraces.getName());
				assertEquals(node.getChildCount(), backtraces.childCount());
			}
		}
	}

	/** The JDBC view shows the hot spots of the JDBC payloads: it asks the session for those of its probe type. */
	@Test
	void jdbcViewShowsTheJdbcHotSpots() {
		DataView view = navigator.showHotSpots(ProbeType.JDBC, new Date(), TimeSlot.Interval2.TEN_MINUTES, null);
		ProbeHotspots hotSpots = (ProbeHotspots) ((ProbeHotspotsChooser) view).getData();
		assertEquals(TorrenexProbe.JDBC.getProbeType(), hotSpots.getType());
		assertFalse(hotSpots.getEntries().isEmpty());
	}

	/** Comparing the shown heap snapshot with an earlier one shows each class's change in count. */
	@Test
	void heapSnapshotsCompared() throws Exception {
		AgentService service = app.getRemoteService();
		VM vm = service.getAllVms().iterator().next();
		MemoryView view = navigator.openDataView(MemoryView.class, vm);
		Snapshot shown = view.getSelectedHandler().getSnapshot();
		Snapshot earlier = service.getSnapshot(vm, SnapshotType.HEAP, shown.getTimestamp(), Direction.PREVIOUS);
		view.getCompareHandler().setSnapshot(earlier);

		DiffHeapGrid grid = find(view, DiffHeapGrid.class);
		Map<String, Long> before = new HashMap<>();
		for (HeapEntry entry : service.getHeapData(earlier).getEntries()) {
			before.put(entry.getClassName(), entry.getCount());
		}
		List<HeapEntryRow> rows = ((HeapDiffContainer) grid.getDataProvider()).getItems();
		assertEquals(before.size(), rows.size());
		for (HeapEntryRow row : rows) {
			assertEquals(row.getCount() - before.get(row.getClassName()), row.getCountDelta(), row.getClassName());
		}
	}

	/** A class that is new since the earlier heap snapshot shows its whole count and size as growth. */
	@Test
	void heapDiffShowsANewClassAsGrowth() {
		HeapEntryRow kept = new HeapEntryRow("Kept", 0, 5, 50, 0, 0);
		HeapEntryRow added = new HeapEntryRow("Added", 1, 3, 24, 0, 0);
		List<HeapEntryRow> rows = new HeapDiffContainer(Arrays.asList(kept, added),
				Arrays.asList(new HeapEntryRow("Kept", 0, 4, 40, 0, 0))).getItems();
		HeapEntryRow row = rows.stream().filter(r -> r.getClassName().equals("Added")).findFirst().get();
		assertEquals(3, row.getCountDelta());
		assertEquals(24, row.getShallowDelta());
	}

	/** The filter of the VMs list keeps the matching VMs and their groups. */
	@Test
	void vmsListFiltered() {
		VmsView view = navigator.showView(VmsView.class);
		VmTreeGrid grid = find(view, VmTreeGrid.class);
		grid.getFilterBar().setFilterText("backend");
		grid.getFilterBar().triggerFilter();
		List<String> shown = names(grid.getDataProvider().getRoot());
		assertTrue(shown.contains("Backend"), shown.toString());
		assertEquals(2, shown.stream().filter(name -> name.startsWith("backend-")).count(), shown.toString());
		assertFalse(shown.contains("Web") || shown.contains("Test"), shown.toString());
	}

	/**
	 * A fixed end steps around its midpoint and turns back to "now" once the new end lies past the
	 * server time; an interval without auto-update shows a fixed end, that of its last complete
	 * window.
	 */
	@Test
	void endModeOfTheTimeRange() throws Exception {
		TransactionNavigationBar bar = navigator.showView(CallTreeView.class).getNavigationBar();
		long now = app.getRemoteService().getServerTime();
		long end = now - now % 60_000 - 60_000;
		bar.setSelectedInterval(TransactionTreeInterval.TEN_MINUTE);
		bar.navigateToTime(end);
		assertFalse(bar.isEndModeNow());
		assertEquals(end, bar.getEndTime());

		bar.stepNext();
		assertEquals(TransactionTreeInterval.HOUR, bar.getSelectedInterval());
		assertTrue(bar.isEndModeNow());

		bar.stepNext();
		assertEquals(TransactionTreeInterval.DAY, bar.getSelectedInterval());
		assertFalse(bar.isEndModeNow());
		assertEquals(TransactionTreeInterval.DAY.getFloorStartTime(app.getRemoteService().getServerTime()), bar.getEndTime());
	}

	/** The inbox opens in its tab, whose icon tells the unread count (none here). */
	@Test
	void inboxShowsTheUnreadCountAsItsTabIcon() {
		InboxView view = navigator.showView(InboxView.class);
		assertEquals(IconSet.DOWNLOAD2, navigator.getTabSheet().getTab(view).getIcon());
	}

	/**
	 * A click on a VM's sparkline, in a column chosen for the VMs view, opens that telemetry for the
	 * VM; the browser's back button (the URI fragment naming the VMs view) shows the VMs view again.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void sparklineOpensTheTelemetryAndBackReturnsToTheVms() {
		VmsView vms = navigator.showView(VmsView.class);
		VmTreeGrid grid = find(vms, VmTreeGrid.class);
		grid.setSelected(List.of(app.getTelemetryTypes().values().stream().filter(TelemetryType::isVisible).findFirst().get()));
		AbstractVmNode node = vmNodes(grid.getDataProvider().getRoot()).get(0);
		// Name, status, then the chosen sparkline.
		Grid.Column<AbstractVmNode, ?> column = grid.getColumns().get(2);
		// The browser sends clicks on the sparkline widget to the grid.
		assertTrue(column.isHandleWidgetEvents());
		for (Object listener : grid.getListeners(Grid.ItemClick.class)) {
			((ItemClickListener<AbstractVmNode>) listener)
					.itemClick(new Grid.ItemClick<>(grid, column, node, new MouseEventDetails(), 0));
		}
		DataView chart = navigator.getShownView();
		assertInstanceOf(AbstractTelemetryView.class, chart);
		assertEquals(column.getCaption(), navigator.getTabSheet().getTab(chart).getCaption());
		assertEquals(node.getHolder().getVm(), navigator.getSelectedVm());

		app.getPage().updateLocation("http://127.0.0.1/?mock#" + VmsView.VMS_VIEW_ID, true, false);
		assertEquals(vms, navigator.getShownView());
	}

	/**
	 * A row's "show" link in the VMs view, sent as the browser's script sends it, selects the row's
	 * VM for the data views.
	 */
	@Test
	void clientActionReachesTheShownView() {
		VmTreeGrid grid = find(navigator.showView(VmsView.class), VmTreeGrid.class);
		AbstractVmNode node = vmNodes(grid.getDataProvider().getRoot()).stream()
				.filter(vm -> !vm.getHolder().getVm().equals(navigator.getSelectedVm())).findFirst().get();
		JsonArray arguments = Json.createArray();
		arguments.set(0, AbstractVmNode.SHOW_KEY);
		arguments.set(1, node.getHandle());
		ServerRpcManager.getRpcProxy(JavaScript.getCurrent(), JavaScript.JavaScriptCallbackRpc.class)
				.call("torrenex.ActionHandler", arguments);
		assertEquals(node.getHolder().getVm(), navigator.getSelectedVm());
	}

	/** The end-user transactions reach the view over RMI. */
	@Test
	void endUserViewListsTheTransactions() {
		EndUserView view = navigator.showView(EndUserView.class);
		assertFalse(find(view, EndUserTreeGrid.class).getDataProvider().getRoot().getChildren().isEmpty());
	}

	/** The MBean browser lists the VM's MBeans; selecting one shows its attributes. */
	@Test
	void mbeanBrowserShowsTheSelectedMBean() throws Exception {
		MBeanBrowserView view = navigator.openDataView(MBeanBrowserView.class, app.getRemoteService().getAllVms().iterator().next());
		ObjectNameTree tree = find(view, ObjectNameTree.class);
		MBeanNode runtime = (MBeanNode) items(tree.getDataProvider().getRoot()).stream()
				.filter(item -> item instanceof MBeanNode && ((MBeanNode) item).getObjectName().equals("java.lang:type=Runtime")).findFirst().get();
		tree.select(runtime);
		MBeanBrowser browser = find(view, MBeanBrowser.class);
		assertFalse(browser.getMbeanView().getAttributesView().getTree().getDataProvider().getRoot().getChildren().isEmpty());
	}

	/** Both telemetry overviews show the selected VM's telemetries, and with no VM selected those of all VMs. */
	@Test
	void telemetryOverviewsShowTheVm() throws Exception {
		for (VM vm : Arrays.asList(null, app.getRemoteService().getAllVms().iterator().next())) {
			navigator.selectVm(vm);
			for (Class<? extends AbstractOverviewView> type : List.of(TelemetryOverviewView.class, CustomTelemetryOverviewView.class)) {
				TelemetryOverviewGrid grid = find(navigator.showView(type), TelemetryOverviewGrid.class);
				assertFalse(grid.getDataProvider().getItems().isEmpty(), type.getSimpleName());
			}
		}
	}

	/** A VM's "memory snapshot" action shows the snapshot taken in the memory view. */
	@Test
	void memorySnapshotActionOpensTheMemoryView() throws Exception {
		VmTreeGrid grid = find(navigator.showView(VmsView.class), VmTreeGrid.class);
		AbstractVmNode node = vmNodes(grid.getDataProvider().getRoot()).get(0);
		JsonArray arguments = Json.createArray();
		arguments.set(0, "memory");
		arguments.set(1, node.getHandle());
		ServerRpcManager.getRpcProxy(JavaScript.getCurrent(), JavaScript.JavaScriptCallbackRpc.class)
				.call("torrenex.ActionHandler", arguments);
		// The snapshot is taken in the background; its result is shown under the session lock.
		for (int i = 0; i < 50 && !(navigator.getShownView() instanceof MemoryView); i++) {
			Thread.sleep(100);
			app.getSession().getService().runPendingAccessTasks(app.getSession());
		}
		MemoryView view = (MemoryView) navigator.getShownView();
		assertEquals(app.getRemoteService().takeMemorySnapshot(node.getHolder().getVm()).getTimestamp(), view.getSelectedHandler().getSnapshot().getTimestamp());
	}

	/**
	 * The export button of a telemetry view opens the export window; an export after a live refresh
	 * (the view loaded a minute before, as when it was left open) writes the values the refresh shows,
	 * each with its own time.
	 */
	@Test
	void telemetryViewExports() throws Exception {
		app.getPage().updateLocation("http://127.0.0.1/?mock#" + TelemetryView.VIEW_ID + Telemetry.HEAP.getMainId(), true, false);
		TelemetryView view = (TelemetryView) navigator.getShownView();
		TelemetryNavigationBar bar = find(view, TelemetryNavigationBar.class);
		bar.moveTo(app.getRemoteService().getServerTime() - 65_000);
		view.updateData();
		bar.resetWindow();
		view.refreshTriggered();

		((Button) byId(view, ExportButton.BUTTON_ID)).click();
		ExportWindow window = (ExportWindow) app.getWindows().stream().filter(ExportWindow.class::isInstance).findFirst().get();
		ResourceDownloader download = (ResourceDownloader) window.getButtonBar().getOkButton().getExtensions().iterator().next();
		JsonArray rows;
		try (InputStream in = ((ConnectorResource) download.getFileDownloadResource()).getStream().getStream()) {
			rows = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getArray("data");
		}
		window.close();
		// each value's time, from a wider load of the same telemetry
		TelemetryData wider = app.getRemoteService().getTelemetry(navigator.getSelectedVm(), Telemetry.HEAP.getMainId(), TelemetryInterval.EIGHTY_MINUTES, app.getRemoteService().getServerTime());
		Map<Long, Long> byTime = new HashMap<>();
		for (int i = 0; i < wider.getTimestamps().length; i++) {
			byTime.put(wider.getTimestamps()[i], wider.getRootNode().getData().get(0).getData()[i]);
		}
		TelemetryNode.Data shown = view.getRootNode().getData().get(0);
		assertEquals(shown.getData().length, rows.length());
		for (int i = 0; i < rows.length(); i++) {
			assertEquals(shown.getData()[i], (long) rows.getObject(i).getNumber(shown.getDescription()));
			assertEquals(shown.getData()[i], byTime.get((long) rows.getObject(i).getNumber("time")));
		}
	}

	/**
	 * A session on the server itself (not the demo) lists one Telemetries node a telemetry, named as its
	 * types name it: the heap, and a probe whose columns sent values as its probe telemetry node, whose
	 * point menu opens the probe's hot spots.
	 */
	@Test
	@SuppressWarnings("unchecked")
	void probeTelemetryIsOneNodeThatOpensItsHotSpots() throws Exception {
		Field injector = TorrenexServer.class.getDeclaredField("injector");
		injector.setAccessible(true);
		SampleRate types = ((Injector) injector.get(server)).getInstance(SampleRate.class);
		// as the server's telemetry request registers a VM's heap and probe columns
		types.getSelector(new TelemetryIdentifier(Telemetry.HEAP.getMainId(), "used"));
		String http = TorrenexProbe.HTTP_CLIENT.getTelemetryMainId();
		types.registerType(http, "rc", "Completed", TelemetryUnit.PER_SECOND);
		types.registerType(http, "rh", "HTTP errors", TelemetryUnit.PER_SECOND);
		TorrenexApplication session = new TorrenexApplication();
		try {
			WebTestServer.open(session, "http://127.0.0.1/");
			TelemetryNavigator telemetries = (TelemetryNavigator) ((MainWindow) session.getContent()).getContent();
			TreeData<ViewNode> tree = find(telemetries, Tree.class).getTreeData();
			ViewNode overview = tree.getRootItems().stream().filter(node -> node.getId().equals(TelemetryOverviewView.VIEW_ID)).findFirst().get();
			List<ViewNode> nodes = tree.getChildren(overview);
			assertEquals(List.of("Connected VMs", "Transactions", "Web requests", "Heap", "HTTP Client"), nodes.stream().map(ViewNode::toString).toList());
			ProbeTelemetryView view = (ProbeTelemetryView) telemetries.showNode(nodes.get(4));
			TelemetryAction hotSpots = view.getActions().get(0);
			assertEquals("Show HTTP Client hot spots", hotSpots.toString());
			hotSpots.handle(new Date(), TimeSlot.Interval2.MINUTE);
			assertEquals(ProbeType.HTTP_CLIENT, ((ProbeHotspotsChooser) telemetries.getShownView()).getRecording());
		} finally {
			VaadinSession.setCurrent(app.getSession());
		}
	}

	/** Emptying the date field of the method sampling view keeps the shown samples. */
	@Test
	void samplingDateFieldCleared() throws Exception {
		MethodSamplingView view = navigator.showView(MethodSamplingView.class);
		view.loadSamplesAt(app.getRemoteService().getServerTime());
		NarrowDateTimeField field = find(view, NarrowDateTimeField.class);
		SampleCursor cursor = view.getCursor();
		ServerRpcManager.getRpcProxy(field, AbstractDateFieldServerRpc.class).update("", Map.of());
		assertNull(field.getValue());
		assertEquals(cursor, view.getCursor());
	}

	/** The browser's forward button, the URI fragment naming a view left by going back, shows that view again. */
	@Test
	void forwardButtonShowsTheViewAgain() {
		HotSpotsView hotSpots = navigator.showView(HotSpotsView.class);
		navigator.showView(DashboardView.class);
		app.getPage().updateLocation("http://127.0.0.1/?mock#" + HotSpotsView.HISTORY_TARGET_ID, true, false);
		assertEquals(hotSpots, navigator.getShownView());
		app.getPage().updateLocation("http://127.0.0.1/?mock#" + DashboardView.DASHBOARD_ID, true, false);
		app.getPage().updateLocation("http://127.0.0.1/?mock#" + HotSpotsView.HISTORY_TARGET_ID, true, false);
		assertEquals(hotSpots, navigator.getShownView());
	}

	/** The component with the id in the component tree. */
	static Component byId(Component component, String id) {
		if (id.equals(component.getId())) {
			return component;
		}
		if (component instanceof HasComponents) {
			for (Component child : (HasComponents) component) {
				Component found = byId(child, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The VM rows below the item, depth first. */
	static List<AbstractVmNode> vmNodes(HierarchyItem item) {
		List<AbstractVmNode> nodes = new ArrayList<>();
		for (HierarchyItem child : item.getChildren()) {
			if (child instanceof VmNode) {
				nodes.add((VmNode) child);
			}
			nodes.addAll(vmNodes(child));
		}
		return nodes;
	}
}
