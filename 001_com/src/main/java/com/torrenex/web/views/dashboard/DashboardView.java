/*
 * Dashboard page that lets the user pick a period, a timeline type and a VM group, then fetches
 * thresholds, timeline, spark lines and transactions from the agent service and pushes them into
 * four child panels. The constructor and every selector change funnel into updateData, which
 * reloads everything in one pass. The syncingSelections flag suppresses the value-change events
 * fired while updateData rebuilds the VM group list, so a refresh cannot re-enter itself. A
 * ComponentSwitcher picks between a narrow stacked layout and a wide grid layout, and both reuse
 * the same selector and panel instances.
 */
package com.torrenex.web.views.dashboard;

import com.welneria.framework.events.ViolationCount;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.dashboard.TimelineType;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.remote.api.AgentService;
import com.torrenex.report.GroupExporter;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.CaptionedSelect;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.SmallLinkButton;
import com.torrenex.web.common.widgets.Spacer;
import com.torrenex.web.common.responsive.ComponentSwitcher;
import com.torrenex.web.common.responsive.Orientation;
import com.torrenex.web.common.responsive.ViewSize;
import com.torrenex.web.views.dashboard.alerts.AlertsDialog;
import com.torrenex.web.views.dashboard.alerts.TimelineComponent;
import com.torrenex.web.views.dashboard.problems.ProblemsComponent;
import com.torrenex.web.views.dashboard.sparklines.SparklinesTab;
import com.torrenex.web.views.dashboard.transactions.TransactionsOverview;
import com.torrenex.web.views.data.common.DataView;
import com.torrenex.web.views.export.ExportButton;
import com.vaadin.server.FontIcon;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DashboardView extends DataView {

	public static final String DASHBOARD_ID = "dashboard";
	public static final String RANGE_SELECT_ID = "rangeSelect";
	public static final String TIMELINE_TYPE_SELECT_ID = "timelineTypeSelect";
	public static final String VM_GROUP_SELECT_ID = "vmGroupSelect";
	public static final String SHOW_ALERTS_BUTTON_ID = "showAlertsButton";

	/** Title of the view. */
	public static final String TITLE = "Dashboard";

	/** Label of the option that selects all VMs. */
	public static final String ALL_VMS_CAPTION = "All VMs";

	/**
	 * Cell indices for the 2 by 2 chart grid built in buildChartGrid.
	 */
	private static final int COL_LEFT = 0;
	private static final int COL_RIGHT = 1;

	private static final int ROW_TOP = 0;
	private static final int ROW_BOTTOM = 1;

	private EnumShortNameSelect<SparkLineRange> rangeSelect;
	private EnumShortNameSelect<TimelineType> timelineTypeSelect;
	private CaptionedSelect<VmIdentifier> vmGroupSelect;
	private Label alertCountLabel;
	private Button showAlertsButton;

	/** Used to avoid circular update calls. @see #refreshUnlessSyncing() */
	private boolean syncingSelections;
	/**
	 * Last sorted VM list loaded into vmGroupSelect; it starts empty, so the first non-empty
	 * result fills the select.
	 */
	private List<VmIdentifier> knownVmIdentifiers = Collections.emptyList();
	/**
	 * Null until the first successful updateData; showAlerts treats null like an empty collection.
	 */
	private Collection<Alert> alerts;
	/**
	 * Latest threshold summaries; the export button reads this field when an export starts.
	 */
	private Group<Map<ThresholdIdentifier, ViolationCount>> summaries;


	private TimelineComponent timelineChart;
	private SparklinesTab sparkLineCharts;
	private ProblemsComponent transactionGrid;
	private TransactionsOverview transactionsWidget;

	public DashboardView() {
		super(TITLE);
		setId(DASHBOARD_ID);
		rangeSelect = EnumShortNameSelect.of(SparkLineRange.class);
		rangeSelect.setId(RANGE_SELECT_ID);
		rangeSelect.addValueChangeListener(event -> refreshUnlessSyncing());
		timelineTypeSelect = EnumShortNameSelect.of(TimelineType.class);
		timelineTypeSelect.setId(TIMELINE_TYPE_SELECT_ID);
		timelineTypeSelect.addValueChangeListener(event -> refreshUnlessSyncing());
		vmGroupSelect = CaptionedSelect.fromCollection(Collections.emptyList());
		vmGroupSelect.setId(VM_GROUP_SELECT_ID);
		vmGroupSelect.setEmptySelectionAllowed(true);
		vmGroupSelect.setEmptySelectionCaption(ALL_VMS_CAPTION);
		vmGroupSelect.addValueChangeListener(event -> refreshUnlessSyncing());
		alertCountLabel = new Label("0");
		alertCountLabel.addStyleName("value-label");
		showAlertsButton = new SmallLinkButton("[show all alerts]");
		showAlertsButton.setId(SHOW_ALERTS_BUTTON_ID);
		showAlertsButton.addClickListener(event -> showAlerts());
		timelineChart = new TimelineComponent();
		timelineChart.setHeight("11em");
		// Child panels receive this view so they can trigger updateData and read the selections;
		// they are created before the ComponentSwitcher because both layout builders place them.
		sparkLineCharts = new SparklinesTab(this);
		transactionGrid = new ProblemsComponent(this);
		transactionsWidget = new TransactionsOverview(this);
		// The builder returns the stacked layout for ViewSize.SMALL and the grid layout for every
		// other size.
		new ComponentSwitcher(Orientation.HORIZONTAL, 800, this,
			size -> size == ViewSize.SMALL ? buildSmallLayout() : buildWideLayout());
		// Initial load; all selectors and panels already exist at this point.
		updateData();
	}

	private void refreshUnlessSyncing() {
		if (!syncingSelections) {
			updateData();
		}
	}

	private void showAlerts() {
		if (alerts == null || alerts.size() == 0) {
			Notification.show("No alerts have been recorded so far. Alerts are generated by triggers.");
		}
		else {
			new AlertsDialog(null, alerts).open();
		}
	}

	@NotNull
	private VerticalLayout buildSmallLayout() {
		rangeSelect.setWidthFull();
		timelineTypeSelect.setWidthFull();
		vmGroupSelect.setWidthFull();
		// Panels are told to limit their height because the stacked layout is only full width, not
		// full height.
		sparkLineCharts.limitHeight();
		transactionGrid.limitHeight();
		VerticalLayout layout = new VerticalLayout();
		layout.setWidthFull();
		addParameters(layout);
		layout.addComponent(timelineChart);
		transactionsWidget.addToLayout(layout);
		layout.addComponent(sparkLineCharts);
		layout.addComponent(transactionGrid);
		return layout;
	}

	private void addParameters(VerticalLayout layout) {
		// Two columns by four rows holds exactly the four label and field pairs that addSelectors
		// adds. Period, Time line, VM group and Alert count fill the grid row by row, with labels
		// in column 0 and fields in column 1.
		GridLayout grid = new GridLayout(2, 4);
		grid.setWidthFull();
		grid.addStyleName("parameters");
		grid.setSpacing(true);
		// Column 0 keeps its natural width for the labels; column 1 takes all spare width.
		grid.setColumnExpandRatio(0, 0);
		grid.setColumnExpandRatio(1, 1);
		addSelectors(grid);
		layout.addComponent(grid);
	}

	@NotNull
	private VerticalLayout buildWideLayout() {
		rangeSelect.setWidthUndefined();
		timelineTypeSelect.setWidthUndefined();
		vmGroupSelect.setWidthUndefined();
		// Opposite of the small layout: selectors shrink to content width and panels fill their
		// grid cells.
		sparkLineCharts.fillSpace();
		transactionGrid.fillSpace();
		VerticalLayout layout = new VerticalLayout();
		layout.setSizeFull();
		layout.addComponent(buildHeaderRow());
		layout.addComponent(timelineChart);
		GridLayout bottom = buildChartGrid();
		layout.addComponent(bottom);
		// The chart grid takes all the height left under the header row and the timeline.
		layout.setExpandRatio(bottom, 1f);
		return layout;
	}

	private Component buildHeaderRow() {
		HorizontalLayout row = new HorizontalLayout();
		row.setWidthFull();
		addSelectors(row);
		return row;
	}

	/**
	 * The intersection bound lets one method fill both the parameter GridLayout and the header
	 * HorizontalLayout.
	 */
	private <T extends Layout & Layout.AlignmentHandler> void addSelectors(T layout) {
		addLabel(new Label("Period:"), layout);
		addField(rangeSelect, layout);
		addLabel(new Label("Time line:"), layout);
		addField(timelineTypeSelect, layout);
		addLabel(new Label("VM group:"), layout);
		addField(vmGroupSelect, layout);

		// The spacer only goes into the header row; in the grid it would take a cell and push each
		// later label into the field column.
		if (layout instanceof HorizontalLayout) {
			Spacer.addHorizontalSpacer((HorizontalLayout) layout);
		}

		addLabel(new Label("Alert count:"), layout);
		// The count label, alerts button and export button share one nested layout so they occupy
		// a single field cell.
		HorizontalLayout alertCountCell = new HorizontalLayout();
		addLabel(alertCountLabel, alertCountCell);
		addField(showAlertsButton, alertCountCell);
		// A new export button is created each time a layout is built.
		addField(createExportButton().createButton(), alertCountCell);
		addField(alertCountCell, layout);
	}

	/**
	 * Exports the threshold violations of the VM groups and VMs in the selected period.
	 */
	private ExportButton createExportButton() {
		return new ExportButton(getViewEnvironment()) {
			@Override
			protected ExportSource createExporter() {
				// Reads summaries at export time, so the export uses the data of the most recent
				// updateData, not of the moment the button was built.
				return new GroupExporter(summaries, TorrenexApplication.getInstance().getTelemetryTypes());
			}

			@Override
			protected String getFileName() {
				return "thresholds";
			}

			@Override
			protected void addParameters(ExportSource exporter) {
				exporter.addParameter("period", getSelectedRange().toString());
			}
		};
	}

	private <T extends Layout & Layout.AlignmentHandler> void addLabel(Label label, T layout) {
		UiUtils.addCenteredLabel(label, layout);
	}

	private <T extends Layout & Layout.AlignmentHandler> void addField(Component field, T layout) {
		UiUtils.addCentered(field, layout);
	}

	private GridLayout buildChartGrid() {
		GridLayout grid = new GridLayout(2, 2);
		grid.setSpacing(true);
		grid.setSizeFull();
		transactionsWidget.buildLayout();
		// The transactions overview spans both columns of the top row; sparklines and problems
		// split the bottom row.
		grid.addComponent(transactionsWidget, COL_LEFT, ROW_TOP, COL_RIGHT, ROW_TOP);
		grid.addComponent(sparkLineCharts, COL_LEFT, ROW_BOTTOM, COL_LEFT, ROW_BOTTOM);
		grid.addComponent(transactionGrid, COL_RIGHT, ROW_BOTTOM, COL_RIGHT, ROW_BOTTOM);
		return grid;
	}

	@Override
	public void updateData() {
		try {
			final AgentService agent = getServerConnection();
			final SparkLineRange range = getSelectedRange();
			// The VM selection is read before updateVmGroups rebuilds the select, and that rebuild
			// runs with events suppressed, so the whole pass uses one identifier.
			final VmIdentifier selectedVmIdentifier = getSelectedVmIdentifier();
			summaries = agent.getDashboardThresholds(range);
			// Thresholds are fetched first because they carry the VM hierarchy that feeds the VM
			// group select.
			updateVmGroups(summaries);
			final TimelineType timelineType = timelineTypeSelect.getValue();
			final DashboardTimeline timeline = agent.getDashboardTimeline(range, selectedVmIdentifier, timelineType);
			timelineChart.update(timeline, range, selectedVmIdentifier, timelineType);
			// The alert count and the alerts field come from the same timeline, so the label
			// matches what showAlerts displays.
			alertCountLabel.setValue(String.valueOf(timeline.getAlerts().size()));
			alerts = timeline.getAlerts();

			Collection sparkLines = new ArrayList<>();
			// Only the telemetry types selected in the sparklines panel are requested; a null
			// result leaves the list empty, and that empty collection still goes to updateGrid.
			VmDataHolder data = agent.getVmDataById(selectedVmIdentifier, range, sparkLineCharts.getSelected());
			if (data != null) {
				for (TelemetryType type : sparkLineCharts.getSelected()) {
					sparkLines.add(data.getSparkLineData(type));
				}
			}
			sparkLineCharts.updateGrid(sparkLines);

			Collection<DashboardTransaction> transactions = agent.getDashboardTransactions(range, selectedVmIdentifier);
			// The WEB timeline type restricts both transaction panels to WEB transactions; other
			// types pass everything through.
			if (timelineType == TimelineType.WEB) {
				transactions = filterWebTransactions(transactions);
			}
			transactionsWidget.setTransactions(transactions);
			transactionGrid.updateProblems(transactions);
		}
		catch (RemoteException e) {
			handleConnectionError(e);
		}
	}

	public SparkLineRange getSelectedRange() {
		return rangeSelect.getValue();
	}

	/**
	 * Builds a new list and leaves the input untouched; an empty input gives an empty list.
	 */
	private Collection<DashboardTransaction> filterWebTransactions(Collection<DashboardTransaction> transactions) {
		List<DashboardTransaction> filtered = new ArrayList<>();
		for (DashboardTransaction transaction : transactions) {
			if (transaction.getTransactionType() == TransactionType.WEB) {
				filtered.add(transaction);
			}
		}
		return filtered;
	}

	@Override
	public VmIdentifier getSelectedVmIdentifier() {
		// An empty selection, shown as All VMs, maps to the root group, so callers get the root
		// identifier instead of null.
		VmIdentifier selected = vmGroupSelect.getValue();
		if (selected == null) {
			selected = VmIdentifier.ROOT_GROUP_IDENTIFIER;
		}
		return selected;
	}

	/**
	 * Set the {@link #vmGroupSelect} contents to the VMs and VM groups of the given hierarchy,
	 * keeping the current selection.
	 *
	 * @param summaries violation counts of VMs and VM groups
	 */
	private void updateVmGroups(Group<Map<ThresholdIdentifier, ViolationCount>> summaries) {
		// Set before any item change so value events from clearItems and setValue do not call
		// updateData again; the finally block clears it even if rebuilding fails.
		syncingSelections = true;
		try {
			final VmIdentifier selected = this.vmGroupSelect.getValue();
			final List<VmIdentifier> qualifiedVmIdentifiers = new ArrayList<>();
			collectVmIdentifiers(qualifiedVmIdentifiers, summaries, "");
			// Sorting by name makes the comparison with knownVmIdentifiers independent of map
			// iteration order; with an unchanged hierarchy the select is not touched at all.
			qualifiedVmIdentifiers.sort(Comparator.comparing(VmIdentifier::getName));
			if (!this.knownVmIdentifiers.equals(qualifiedVmIdentifiers)) {
				this.vmGroupSelect.clearItems();
				for (VmIdentifier vm : qualifiedVmIdentifiers) {
					this.vmGroupSelect.addItem(vm);
				}
				// Restores the selection that was read before clearItems emptied the select.
				vmGroupSelect.setValue(selected);
				vmGroupSelect.refresh();
				this.knownVmIdentifiers = qualifiedVmIdentifiers;
			}
		}
		finally {
			syncingSelections = false;
		}
	}

	/**
	 * Collect the qualified identifiers of all VMs and VM groups below the given group,
	 * leaving out the root group.
	 *
	 * @param list receives the qualified VM identifiers
	 * @param group hierarchy of VMs wrapped in {@link Group}s
	 * @param prefix prefix to add to {@link VmIdentifier}s
	 */
	private void collectVmIdentifiers(List<VmIdentifier> list,
		Group<Map<ThresholdIdentifier, ViolationCount>> group, String prefix) {

		// Depth-first walk: each child is qualified with its parent's qualified name as prefix, so
		// names build up level by level from the empty prefix of the top call.
		for (Map.Entry<VmIdentifier, Group<Map<ThresholdIdentifier, ViolationCount>>> entry 
			: group.getGroupChildren().entrySet()) {

			VmIdentifier qualified = entry.getKey().toQualified(prefix);
			// Root identifiers are left out of the list, but their children are still visited.
			if (!qualified.isRoot()) {
				list.add(qualified);
			}
			collectVmIdentifiers(list, entry.getValue(), qualified.getName());
		}
	}

	@Override
	public FontIcon getViewIcon() {
		return IconSet.DASHBOARD;
	}

	@Override
	public String getHistoryTargetId() {
		// Same value as the component id set in the constructor.
		return DASHBOARD_ID;
	}

}
