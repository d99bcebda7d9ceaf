package com.torrenex.web.views.data.common.timeline;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.b.cursor.Availability;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.util.Direction;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.filterbar.FilterBar;
import com.torrenex.web.common.hierarchy.ContentPanel;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.transaction.TransactionDetailView;
import com.torrenex.web.views.data.common.transaction.TransactionIntervalChart;
import com.torrenex.web.views.data.common.transaction.TransactionNavigationBar;
import com.torrenex.web.views.data.common.transactiontree.ComparisonTreeGrid;
import com.torrenex.web.views.data.common.transactiontree.DetailPanel;
import com.torrenex.web.views.data.common.transactiontree.SplitTransactionTreeHandler;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeChart;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeLinkGenerator;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeNavigationBar;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeProvider;
import com.torrenex.web.views.data.common.transactiontree.treeitems.TransactionTreeListener;
import com.torrenex.web.views.data.common.treeitems.ShowTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.data.transactions.remote.RemoteCallsView;
import com.torrenex.web.views.data.transactions.remote.RemoteOriginsView;
import com.torrenex.web.views.data.sample.MethodSamplingView;
import com.torrenex.web.views.TelemetryNavigator;

import java.rmi.RemoteException;

/**
 * A transaction view that shows the data of its cursor as a tree (call tree, hot spots, overdue
 * transactions, probe hot spots), with a time line of the selected tree node in the detail panel
 * and, while the navigation bar compares, the difference to a second period. It answers the row
 * links of its tree: remote calls, remote origins, method samples and payload details.
 *
 * @param <D> the data the tree is built from
 */
public abstract class AbstractTransactionView<D> extends TransactionDetailView
		implements TransactionTreeListener, ClientActionHandler {

	private TransactionData data;
	private TransactionTreeProvider<D> dataView;
	private SplitTransactionTreeHandler<D> treeGrid;
	private ComparisonTreeGrid<D> comparisonGrid;
	private ContentPanel<SplitTransactionTreeHandler<D>> treePanel;
	private ContentPanel<ComparisonTreeGrid<D>> comparisonPanel;
	private TransactionCursor comparisonCursor;
	private String policyTransaction;
	private PolicyEventType policyEventType;

	protected AbstractTransactionView(String title, DataViewContext context) {
		super(title, context);
	}

	/**
	 * Loads the data of the cursor from the server.
	 */
	protected abstract TransactionData getTransactionData(TransactionCursor cursor) throws RemoteException;

	/**
	 * The provider that turns the data into tree items.
	 */
	protected abstract TransactionTreeProvider<D> createDataView();

	/**
	 * The time line of one value of a tree node.
	 */
	public abstract TelemetryData getTelemetryData(VM vm, long startTime, long endTime, TransactionTreeItem selectedItem,
			TransactionTreeValueType valueType, TransactionTreeInterval interval) throws RemoteException;

	/**
	 * Builds the action links of the rows and answers them.
	 */
	protected TransactionTreeLinkGenerator<TransactionTreeItem> createLinkGenerator() {
		return new TransactionTreeLinkGenerator<>(TransactionTreeItem.class);
	}

	@Override
	protected void postConstruct() {
		// The navigation bar comes first: the data views read its policy and origins.
		super.postConstruct();
		dataView = createDataView();
		treeGrid = new SplitTransactionTreeHandler<>(dataView, createLinkGenerator());
		comparisonGrid = new ComparisonTreeGrid<>(dataView);
		treePanel = ContentPanel.create(treeGrid);
		comparisonPanel = ContentPanel.create(comparisonGrid);
	}

	@Override
	protected TransactionDataType getTransactionDataType() {
		return TransactionDataType.TRANSACTION;
	}

	@Override
	protected TransactionNavigationBar createNavigationBar() {
		return new TransactionTreeNavigationBar(this);
	}

	/**
	 * The navigation bar as the subclasses see it.
	 */
	protected NavigationBar getNavigation() {
		return super.getNavigationBar();
	}

	@Override
	protected TransactionIntervalChart createIntervalChart() {
		return new TransactionTreeChart(this);
	}

	/**
	 * A note on the shown values, null for none.
	 */
	protected String getNavigationNote() {
		return null;
	}

	/**
	 * The policy a tree node counts for; its policy type by default.
	 */
	protected PolicyEventType getEventType(TransactionTree node) {
		String typeString = node.getPolicyTypeString();
		for (TransactionTreePolicyType type : TransactionTreePolicyType.values()) {
			if (type.getTypeString().equals(typeString)) {
				return PolicyEventType.getByTransactionTreeType(type);
			}
		}
		return PolicyEventType.getByTransactionTreeType(TransactionTreePolicyType.ERROR);
	}

	/**
	 * Shows only the given transaction (null for all) with the given policy.
	 */
	public void setPolicy(String transaction, PolicyEventType value) {
		policyTransaction = transaction;
		policyEventType = value;
		if (transaction != null && treeGrid.getFilterBar() != null) {
			treeGrid.getFilterBar().setFilterText(transaction);
		}
	}

	public PolicyEventType getPolicyEventType() {
		return policyEventType;
	}

	public String getPolicyTransaction() {
		return policyTransaction;
	}

	/**
	 * The filter bar of the tree.
	 */
	public FilterBar<?> getFilter() {
		return treeGrid.getFilterBar();
	}

	/**
	 * The recording of a payload row, null if the view does not know it.
	 */
	public ProbeType getRecording(ShowTreeItem item) {
		return null;
	}

	public TransactionData getData() {
		return data;
	}

	protected SplitTransactionTreeHandler<D> getTreeGrid() {
		return treeGrid;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected boolean fetchData(TransactionCursor cursor) throws RemoteException {
		if (!cursor.getAvailability().isUsable()) {
			hideDetailPanel();
			return false;
		}
		TransactionData newData = getTransactionData(cursor);
		if (newData == null) {
			return false;
		}
		data = newData;
		getNavigationBar().setPooledVmIds(newData.getContainedVmIds());
		treeGrid.add((D) newData);
		String info = buildInfoText(newData);
		String note = getNavigationNote();
		treePanel.setLabelText(info == null ? note : note == null ? info : info + " " + note);
		if (isComparing()) {
			showComparison();
		} else {
			getContainer().setContent(treePanel);
		}
		return true;
	}

	@Override
	protected void updateCursor() {
		super.updateCursor();
		if (getNavigationBar() instanceof TransactionTreeNavigationBar && getCursor() != null) {
			((TransactionTreeNavigationBar) getNavigationBar()).onCursorChanged(getCursor());
		}
	}

	private boolean isComparing() {
		return getNavigationBar() instanceof TransactionTreeNavigationBar
				&& ((TransactionTreeNavigationBar) getNavigationBar()).isComparing();
	}

	/**
	 * Moves the comparison cursor: CURRENT places it at the comparison time of the bar, the other
	 * directions step it by one interval. Then the difference is shown.
	 */
	public void navigate(Direction direction) {
		if (!isComparing()) {
			comparisonCursor = null;
			getContainer().setContent(treePanel);
			return;
		}
		try {
			if (direction == Direction.CURRENT || comparisonCursor == null) {
				TransactionTreeNavigationBar bar = (TransactionTreeNavigationBar) getNavigationBar();
				comparisonCursor = getServerConnection().getTimedTransactionCursor(getSelectedVm(), bar.getSelectedInterval(),
						getTransactionDataType(), bar.getComparisonTime(), TimeRequirement.NEAREST_START_TIME);
			} else {
				comparisonCursor = getServerConnection().filterTransactions(comparisonCursor, direction);
			}
			showComparison();
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void showComparison() throws RemoteException {
		if (comparisonCursor == null || data == null || comparisonCursor.getAvailability() == Availability.DEV_MODE) {
			getContainer().setContent(treePanel);
			return;
		}
		((TransactionTreeNavigationBar) getNavigationBar()).onCursorChanged(comparisonCursor);
		TransactionData comparisonData = getTransactionData(comparisonCursor);
		if (comparisonData == null) {
			getContainer().setContent(treePanel);
			return;
		}
		comparisonGrid.showDifference((D) data, (D) comparisonData);
		getContainer().setContent(comparisonPanel);
	}

	/**
	 * The telemetry that the time line shows while no tree node is selected.
	 */
	public String getTelemetry() {
		return Telemetry.TRANSACTIONS.getMainId();
	}

	/**
	 * The end of the shown period.
	 */
	public long getSelectedTime() {
		return getCursor() == null ? getCurrentTime() : getCurrentEndTime();
	}

	/**
	 * Shows the time line of one value of a tree node in the detail panel.
	 */
	public void showTimeLine(TransactionTreeItem item, TransactionTreeValueType valueType) {
		showDetailPanel();
		((TransactionTreeChart) getIntervalChart()).select(item, valueType);
	}

	@Override
	public void onTreeAdded(TransactionTree tree) {
		new RemoteCallsView(data, tree, getName(), treeGrid).open();
	}

	@Override
	public void onTreeChanged(TransactionTree tree) {
		new RemoteOriginsView(data, tree, getName(), treeGrid).open();
	}

	/**
	 * Opens the method samples of the transaction.
	 */
	@Override
	public void onTreeRemoved(TransactionTree tree) {
		TelemetryNavigator navigator = TelemetryNavigator.forComponent(this);
		if (navigator != null) {
			navigator.showView(MethodSamplingView.class).loadTransactionSamples(tree.getTransactionInfo(), getEventType(tree),
					getSelectedTime(), getNavigationBar().getSelectedInterval());
		}
	}

	/**
	 * Opens the details of a payload row.
	 */
	@Override
	public ProbeType showDetails(ShowTreeItem item) {
		ProbeType recording = getRecording(item);
		new DetailPanel(item.getDescription(), recording, treeGrid).open();
		return recording;
	}

	@Override
	public void clientSideAction(String action, int rowIndex) {
		if (getContainer().getContent() == comparisonPanel) {
			comparisonGrid.clientSideAction(action, rowIndex);
		} else {
			treeGrid.clientSideAction(action, rowIndex);
		}
	}
}
