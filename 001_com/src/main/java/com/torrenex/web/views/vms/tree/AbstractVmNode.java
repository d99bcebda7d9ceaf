/*
 * Base tree item for VM rows. It wraps a VmDataHolder and the owning grid, and keeps one
 * SparklineScale per telemetry type the grid had selected when the node was built. Subclasses
 * supply name, description, child count and sort key. This base builds the HTML cell with a
 * VM-type prefix, converts scales into SparklineState objects, and handles the "show" action.
 * Nodes are keyed by VM type and name, and copyStateFrom makes a node take over another node's
 * holder and scale map.
 */
package com.torrenex.web.views.vms.tree;

import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.vaadin.shared.SparklineState;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeItemActions;
import com.torrenex.web.config.common.format.GroupTypeFormatter;
import com.torrenex.web.views.widgets.SparklineBuilder;
import com.torrenex.web.views.sparklines.SparklineScale;
import com.torrenex.web.views.sparklines.VmTreeGrid;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractVmNode extends HierarchyItem implements TreeItemActions {
	public static final String SHOW_KEY = "show";
	private VmTreeGrid panel;
	/**
	 * Filled only for telemetry types selected when initViews ran; getView returns null for any
	 * other type.
	 */
	private Map<TelemetryType, SparklineScale> viewsByTelemetry = new HashMap<>();
	private VmDataHolder holder;

	public AbstractVmNode(VmDataHolder holder, VmTreeGrid panel) {
		this.panel = panel;
		this.holder = holder;
		// panel must already be assigned here, because initViews reads the grid's selected
		// telemetry types.
		initViews(holder);
	}

	public abstract long getSortKey();

	public abstract int getChildCount();

	protected abstract String getDescription();

	public String getHtmlDescription() {
		return UiUtils.wrapInSpan(getDescription());
	}

	public SparklineScale getView(TelemetryType telemetryType) {
		return viewsByTelemetry.get(telemetryType);
	}

	protected Map<TelemetryType, SparklineScale> getViewMap() {
		return viewsByTelemetry;
	}

	protected VmTreeGrid getPanel() {
		return panel;
	}

	public VmDataHolder getHolder() {
		return holder;
	}

	public String getVmName() {
		return holder.getVm().getName();
	}

	public VmType getVmType() {
		return holder.getVm().getType();
	}

	public VmIdentifier getVmIdentifier() {
		return holder.getVm().getQualifiedIdentifier();
	}

	/**
	 * Entries are put into the existing map, so a reselected type replaces its scale, while types
	 * no longer selected keep their old entry.
	 */
	public void initViews(VmDataHolder holder) {
		Map<TelemetryType, SparklineScale> map = getViewMap();
		for (TelemetryType telemetryType : panel.getSelected()) {
			SparkLineData sparkLineData = holder.getSparkLineData(telemetryType);
			map.put(telemetryType, new SparklineScale(sparkLineData));
		}
	}

	public @NotNull String getHtmlId() {
		return HtmlUtils.cellHtmlWithActions(getTypePrefix() + getName(), true, this);
	}

	public SparklineState getSparklineState(TelemetryType telemetryType) {
		return toSparklineState(getView(telemetryType));
	}

	private String getTypePrefix() {
		StringBuilder sb = new StringBuilder();
		GroupTypeFormatter.appendGroupType(sb, getHolder().getVm().getType());
		return sb.toString();
	}

	@Override
	public void addTreeItemActions(StringBuilder objects) {
		appendActionLink(objects, "[show]", SHOW_KEY);
	}

	@Override
	public void onClientAction(String item, AbstractTreeGridView<?> panel) {
		super.onClientAction(item, panel);
		if (item.equals(SHOW_KEY)) {
			// Asks the owning VMs view to find its view panel and select this node's VM; the
			// superclass handles the item first.
			getPanel().getVmsView().findViewPanel().selectVm(holder.getVm());
		}
	}

	/**
	 * Worked example: with a shared maximum of 30 and an own scaled maximum of 60, displayRangeMax
	 * is 100 * 30 / 60 = 50.
	 */
	private SparklineState toSparklineState(SparklineScale view) {
		SparklineState sparklineState = SparklineBuilder.toSparkline(view.getData());
		double maxValue = view.getMaxValue();
		long ownMax = view.getData().getScaledMaxDisplayValue();
		// The data is scaled to 0..100 of its own maximum, so the shared maximum is taken on the
		// same scale; an empty range would collapse the sparkline, so fall back to 1
		sparklineState.displayRangeMax = maxValue == 0. || ownMax == 0 ? 1. : 100. * maxValue / ownMax;
		return sparklineState;
	}

	@Override
	public void copyStateFrom(HierarchyItem item) {
		super.copyStateFrom(item);
		// item must be an AbstractVmNode or the cast throws. The scale map is shared by reference
		// rather than copied, so later changes show through both nodes.
		AbstractVmNode other = (AbstractVmNode) item;
		holder = other.holder;
		viewsByTelemetry = other.viewsByTelemetry;
	}

	/**
	 * Produces keys such as "type#name"; two VMs with the same type and name get the same key.
	 */
	public String getKeyPath() {
		return getVmType() + "#" + getVmName();
	}

	@Override
	public Object getKey() {
		return getKeyPath();
	}
}
