package com.torrenex.web.views.data.common.sparklines;

import com.welneria.framework.events.StringUtil;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.vaadin.data.TreeData;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the telemetries a view shows as sparklines: a click on a telemetry of the tree adds it
 * to the list below, which can be reordered and pruned; OK hands the list to the view.
 */
@SuppressWarnings("serial")
public class SparklineSelectDialog extends ButtonDialog {

	public static final String SELECT_TREE_ID = "sparklineSelectTree";

	private final TelemetrySource source;
	private final Tree<TelemetryType> selectTree = new Tree<>();
	private SparklineSelector selector;

	public SparklineSelectDialog(TelemetrySource source) {
		this.source = source;
		initWindow();
	}

	public TelemetrySource getSource() {
		return source;
	}

	public Tree<TelemetryType> getSelectTree() {
		return selectTree;
	}

	public void setModified(boolean modified) {
		if (getButtonBar() != null && getButtonBar().getOkButton() != null) {
			setOkEnabled(modified);
		}
	}

	@Override
	protected String getTitle() {
		return "Choose " + StringUtil.capitalize(source.getTypeName(true));
	}

	@Override
	protected DialogHeader getHeader() {
		return new DialogHeader("browse.svg", getTitle(), "Click on a telemetry to add it to the displayed " + source.getTypeName(true) + ".");
	}

	@Override
	protected String getDefaultWidth() {
		return "40em";
	}

	@Override
	protected void buildContent(VerticalLayout content) {
		TreeData<TelemetryType> treeData = new TreeData<>();
		for (TelemetryType type : TelemetryHierarchySelector.loadTypes()) {
			if (type.isVisible()) {
				treeData.addItem(null, type);
			}
		}
		TreeDataProvider<TelemetryType> dataProvider = new TreeDataProvider<>(treeData);
		// Telemetries that are already shown are hidden in the tree.
		dataProvider.setFilter(type -> !isChosen(type));
		selectTree.setId(SELECT_TREE_ID);
		selectTree.setDataProvider(dataProvider);
		selectTree.setItemCaptionGenerator(TelemetryType::getName);
		selectTree.setWidthFull();
		selectTree.setHeight("20ex");
		selectTree.addItemClickListener((Tree.ItemClickListener<TelemetryType> & Serializable) e -> {
			selector.addSparkline(new SparklineWrapper(e.getItem()));
			dataProvider.refreshAll();
		});
		content.addComponent(selectTree);
		selector = new SparklineSelector(this);
		content.addComponent(selector);
	}

	private boolean isChosen(TelemetryType type) {
		if (selector == null) {
			return source.getSelected().contains(type);
		}
		for (SparklineWrapper wrapper : selector.getBeanList()) {
			if (wrapper.getType().equals(type)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onOk() {
		List<TelemetryType> types = new ArrayList<>();
		for (SparklineWrapper wrapper : selector.getBeanList()) {
			types.add(wrapper.getType());
		}
		source.setSelected(types);
		super.onOk();
	}
}
