/*
 * Tree grid of JVM groups and VMs with a name column, a status column and one sparkline column per
 * selected telemetry type. On build and on each refresh it loads the group tree from the remote
 * agent service, turns it into group and VM nodes, and attaches the view's current scale strategy
 * calculator to the filter criteria. Clicking a sparkline cell opens that VM's telemetry of the
 * column's type. Changing the selected types reloads the data, rebuilds the sparkline columns and
 * saves the selection to the view settings.
 */
package com.torrenex.web.views.sparklines;

import com.torrenex.data.dashboard.Group;
import com.torrenex.data.user.viewsettings.SparkLineMemento;
import com.torrenex.data.user.viewsettings.VmPanelSettings;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.remote.api.AgentService;
import com.torrenex.vaadin.SparklineRenderer;
import com.torrenex.vaadin.shared.SparklineState;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.hierarchy.FilterCriteria;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.views.data.common.sparklines.TelemetrySource;
import com.torrenex.web.views.vms.tree.JvmGroupNode;
import com.torrenex.web.views.vms.tree.VmNode;
import com.torrenex.web.views.vms.tree.AbstractVmNode;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.SerializableComparator;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.ui.Grid;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.components.grid.ItemClickListener;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class VmTreeGrid extends AbstractTreeGridView<AbstractVmNode> implements TelemetrySource
{
	public static final String TREE_GRID_ID = "vmsTreeGrid";

	private VmsView parent;
	private List<TelemetryType> telemetryTypes;
	/**
	 * Server time read just before the last data load.
	 */
	private long dataVersion;
	private Grid.Column<AbstractVmNode, ?> nameColumn;
	/**
	 * Maps each sparkline column to its telemetry type; used to look up the type on a click and to
	 * find the columns to remove.
	 */
	private Map<Grid.Column<AbstractVmNode, SparklineState>, TelemetryType> sparklineColumns = new HashMap<>();

	public VmTreeGrid(VmsView parent)
	{
		this.parent = parent;
		initTreeGrid();
	}

	@Override
	protected TreeDataProvider2<AbstractVmNode> createDataProvider()
	{
		return new TreeDataProvider2<>(AbstractVmNode.class);
	}

	public VmsView getVmsView()
	{
		return parent;
	}

	public long getDataVersion()
	{
		return dataVersion;
	}

	@Override
	protected String getIdPrefix()
	{
		return TREE_GRID_ID;
	}

	@Override
	protected void initTreeGrid()
	{
		addStyleName("sparklines");
		VmPanelSettings vps = parent.getVmPanelSettings();
		telemetryTypes = new ArrayList<>();
		// Types are added in memento order; a type matching more than one memento is added once
		// per match.
		for (SparkLineMemento slm : vps.getSparkLineMementos())
		{
			for (TelemetryType type : getAllTelemetryTypes())
			{
				if (slm.matches(type))
				{
					telemetryTypes.add(type);
				}
			}
		}
		// Runs after telemetryTypes is built, because initColumns reads that list through
		// getSelected.
		super.initTreeGrid();
		// nameColumn is assigned in initColumns.
		sort(nameColumn, SortDirection.ASCENDING);
		addItemClickListener((ItemClickListener<AbstractVmNode> & Serializable) event -> {
			// Clicks on the name or status column find no type in the map and are ignored.
			TelemetryType type = sparklineColumns.get(event.getColumn());
			if (type != null)
			{
				parent.findViewPanel().showTelemetry(event.getItem().getVmIdentifier(), type, parent.getSparkLineRange());
			}
		});
		refreshItems();
		expandSingleRoot(getDataProvider().getRoot().getChildren());
	}

	@NotNull
	private Collection<TelemetryType> getAllTelemetryTypes()
	{
		return TorrenexApplication.getInstance().getTelemetryTypes().values();
	}

	// Expands down the tree as long as each level has a single item
	private void expandSingleRoot(Collection<HierarchyItem> roots)
	{
		// For example, a single root group holding a single group with three VMs expands two
		// levels, then stops at the level with three items.
		if (roots.size() == 1)
		{
			HierarchyItem root = roots.iterator().next();
			expand((AbstractVmNode) root);
			expandSingleRoot(root.getChildren());
		}
	}

	@Override
	protected void initColumns()
	{
		nameColumn = addColumn((ValueProvider<AbstractVmNode, String> & Serializable) item -> item.getHtmlId(),
				new HtmlRenderer()).setCaption("Name")
						.setComparator((SerializableComparator<AbstractVmNode> & Serializable) (item1, item2) -> {
							// Sorting uses the VM name, not the HTML id that is displayed.
							return item1.getVmName().compareTo(item2.getVmName());
						}).setMinimumWidthFromContent(false).setMinimumWidth(300).setExpandRatio(1)
						.setStyleGenerator(
								(StyleGenerator<AbstractVmNode> & Serializable) item -> !item.getHolder().isLicensed()
										? "unlicensed" : "");
		setHierarchyColumn(nameColumn);
		addColumn((ValueProvider<AbstractVmNode, String> & Serializable) item -> item.getHtmlDescription(),
				new HtmlRenderer()).setCaption("Status")
						.setComparator((SerializableComparator<AbstractVmNode> & Serializable) (item1, item2) -> {
							return Long.compare(item1.getSortKey(), item2.getSortKey());
						}).setWidth(130);
		configureSparklineColumns();
	}

	private void configureSparklineColumns()
	{
		for (TelemetryType type : getSelected())
		{
			sparklineColumns
					.put(addColumn((ValueProvider<AbstractVmNode, SparklineState> & Serializable) item -> item.getSparklineState(type),
							new SparklineRenderer()).setCaption(type.getName()).setResizable(false)
									.setComparator(
											(SerializableComparator<AbstractVmNode> & Serializable) (item1, item2) -> {
												SparklineScale v1 = item1.getView(type);
												SparklineScale v2 = item2.getView(type);
												// Nodes without a scale for the type sort as
												// Long.MIN_VALUE, so they come first in ascending
												// order.
												long l1 = v1 != null ? v1.getData().getCurrentValue() : Long.MIN_VALUE;
												long l2 = v2 != null ? v2.getData().getCurrentValue() : Long.MIN_VALUE;
												return Long.compare(l1, l2);
											})
									.setStyleGenerator((StyleGenerator<AbstractVmNode> & Serializable) item -> "link")
									.setWidthUndefined().setMinimumWidth(150).setHandleWidgetEvents(true),
					type);
		}
	}

	private void removeSparklineColumns()
	{
		// The old sparkline columns are removed before configureSparklineColumns adds columns for
		// the current type list.
		for (Grid.Column<AbstractVmNode, ?> column : sparklineColumns.keySet())
			removeColumn(column);
		sparklineColumns.clear();
		configureSparklineColumns();
	}

	public void refreshItems()
	{
		updateFilter(createTreeData());
		expandSingleRoot(getDataProvider().getRoot().getChildren());
		List<HierarchyItem> vmNodes = getDataProvider().getRoot().getChildren();
		if (vmNodes.size() > 0)
		{
			// The first top-level node is expanded even when there are several.
			expand((AbstractVmNode) vmNodes.iterator().next());
		}
		recalculateSparklineWidths();
	}

	private void recalculateSparklineWidths()
	{
		// The client measures the columns again, the sparkline columns among them.
		recalculateColumnWidths();
	}

	private FilterCriteria createTreeData()
	{
		// On a remote failure this is null and the tree stays empty, but the scale calculator is
		// still attached.
		Group<VmDataHolder> rootGroup = loadGroupData();
		FilterCriteria result = new FilterCriteria(getDataProvider());
		if (rootGroup != null)
		{
			addGroupItems(result, rootGroup);
		}
		applyPanelSettings(result);
		return result;
	}

	private void addGroupItems(HierarchyItem gti, Group<VmDataHolder> vmGroup)
	{
		// A group without data is skipped along with all of its subgroups and VMs.
		if (vmGroup.getData() != null)
		{
			JvmGroupNode groupItem = new JvmGroupNode(vmGroup.getData(), this);
			gti.addChild(groupItem);
			for (Group<VmDataHolder> childGroup : vmGroup.getGroupChildren().values())
			{
				addGroupItems(groupItem, childGroup);
			}
			for (VmDataHolder vmHolder : vmGroup.getVmDataMap().values())
			{
				groupItem.addChild(new VmNode(vmHolder, this));
			}
		}
	}

	private void applyPanelSettings(FilterCriteria root)
	{
		// For SEPARATE the strategy returns null as its calculator.
		root.addCalculator(AbstractVmNode.class, parent.getOptions().createCalculator(telemetryTypes));
	}

	private Group<VmDataHolder> loadGroupData()
	{
		try
		{
			AgentService dataService = getDataService();
			// dataVersion is updated even when the following getVmGroup call fails.
			dataVersion = dataService.getServerTime();
			return dataService.getVmGroup(parent.getVmFilter(), parent.getSparkLineRange(), telemetryTypes);
		}
		catch (RemoteException e)
		{
			TorrenexApplication.showConnectionError(e);
			return null;
		}
	}

	private AgentService getDataService()
	{
		return getWebApp().getRemoteService();
	}

	private TorrenexApplication getWebApp()
	{
		return TorrenexApplication.getInstance();
	}

	@Override
	public List<TelemetryType> getSelected()
	{
		return telemetryTypes;
	}

	@Override
	public String getTypeName(boolean plural)
	{
		return plural ? "columns" : "column";
	}

	@Override
	public void setSelected(List<TelemetryType> values)
	{
		// The data is reloaded for the new types before the columns are rebuilt and the selection
		// is saved.
		telemetryTypes = values;
		refreshItems();
		removeSparklineColumns();
		saveSparklineSettings();
		recalculateColumnWidths();
	}

	private void saveSparklineSettings()
	{
		List<SparkLineMemento> slms = new ArrayList<>();
		for (TelemetryType type : telemetryTypes)
		{
			slms.add(new SparkLineMemento(type));
		}
		parent.getVmPanelSettings().setSparkLineMementos(slms);
		getWebApp().saveViewSettings();
	}
}
