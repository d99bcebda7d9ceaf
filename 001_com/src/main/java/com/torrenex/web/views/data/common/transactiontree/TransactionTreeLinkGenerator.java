/*
 * Builds the HTML action links shown beside transaction tree and hot spot rows, and carries out
 * the actions those links send back. Each link or menu item carries an action name and the item's
 * handle. handleAction dispatches the fixed names to the TransactionTreeListener ancestor of the
 * grid. Any other name is treated as a TransactionTreeValueType name, which opens a time line on
 * the enclosing AbstractTransactionView. The isShow flags all return true here, and subclasses can
 * override them to hide individual links.
 */
package com.torrenex.web.views.data.common.transactiontree;

import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.config.recording.http.ProbeType;
import com.torrenex.web.views.data.common.treeitems.ShowTreeItem;
import com.torrenex.web.views.data.common.transactiontree.treeitems.TransactionTreeListener;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeItem;
import com.torrenex.web.views.data.common.treeitems.TransactionTreeNode;
import com.torrenex.web.views.data.transactions.HotSpotItem;
import com.vaadin.ui.Component;

import java.util.Set;

public class TransactionTreeLinkGenerator<T extends TransactionTreeItem> extends TransactionTreeContainer<T> {
	/**
	 * These action names go into the generated links and are matched in handleAction. Each must
	 * differ from every TransactionTreeValueType name, because unmatched actions are resolved as
	 * value types.
	 */
	private static final String SHOW_REMOTE_CALL = "showRemoteCall";
	private static final String SHOW_REMOTE_ORIGIN = "showRemoteOrigin";
	private static final String METHOD_SAMPLES = "methodSamples";

	public TransactionTreeLinkGenerator(Class<T> clazz) {
		super(clazz);
	}

	public boolean isShowRemoteCall() {
		return true;
	}

	public boolean isShowRemoteOrigin() {
		return true;
	}

	public boolean isShowMethodSamples() {
		return true;
	}

	@Override
	public void appendLinks(StringBuilder content, TransactionTreeNode item) {
		TransactionTree tree = item.getTransactionTree();
		Set<?> callSites = tree.getCallSites();
		// A null or empty call-site set produces no remote-call link.
		if (isShowRemoteCall() && callSites != null && !callSites.isEmpty()) {
			HtmlUtils.appendStyledActionLink(content, "[show remote call]", SHOW_REMOTE_CALL, item.getHandle(), "important-link");
		}
		if (isShowRemoteOrigin() && tree.isExecutionSite()) {
			HtmlUtils.appendStyledActionLink(content, "[show remote origin]", SHOW_REMOTE_ORIGIN, item.getHandle(), "important-link");
		}
		// Remote-type trees get neither method samples nor time lines, since appendTimeLines is
		// reached only through this branch.
		if (isShowMethodSamples() && !(item.getTransactionTree().getTransactionType() == TransactionType.REMOTE)) {
			HtmlUtils.appendActionLink(content, "[method samples]", METHOD_SAMPLES, item.getHandle());
			appendTimeLines(content, item);
		}
	}

	@Override
	public void appendLinks(StringBuilder content, HotSpotItem item) {
		// Hot spot rows get only the time line menu.
		appendTimeLines(content, item);
	}

	protected void appendTimeLines(StringBuilder builder, TransactionTreeItem item) {
		// Only root items, those with no parent, get the menu. It offers one entry per value type,
		// with the label lowercased and the action set to the enum's name, so getByName can
		// resolve it later.
		if (item.getParent() == null && isShowTimeLines()) {
			HtmlUtils.openDropdown(builder, "[time lines]");
			for (TransactionTreeValueType type : TransactionTreeValueType.values()) {
				HtmlUtils.appendMenuItem(builder, "Show a time line of " + type.toString().toLowerCase(), null, type.name(), item.getHandle());
			}
			HtmlUtils.closeDropdown(builder);
		}
	}

	protected boolean isShowTimeLines() {
		return true;
	}

	@Override
	public void handleAction(String action, TransactionTreeNode treeItem, AbstractTreeGridView relatedGrid) {
		TransactionTree tree = treeItem.getTransactionTree();
		// Each fixed action goes to a different callback of the listener found above the grid.
		switch (action) {
		case SHOW_REMOTE_CALL:
			findTransactionTreeView(relatedGrid).onTreeAdded(tree);
			break;
		case SHOW_REMOTE_ORIGIN:
			findTransactionTreeView(relatedGrid).onTreeChanged(tree);
			break;
		case METHOD_SAMPLES:
			findTransactionTreeView(relatedGrid).onTreeRemoved(tree);
			break;
		default:
			handleValueTypeAction(action, treeItem, relatedGrid);
			break;
		}
	}

	@Override
	public void handleAction(String action, HotSpotItem item, AbstractTreeGridView relatedGrid) {
		handleValueTypeAction(action, item, relatedGrid);
	}

	protected void handleValueTypeAction(String action, TransactionTreeItem treeItem, AbstractTreeGridView relatedGrid) {
		// Unknown names resolve to null and are ignored, so a stray action has no effect.
		TransactionTreeValueType valueType = TransactionTreeValueType.getByName(action);
		if (valueType != null) {
			AbstractTransactionView view = UiUtils.getAncestor(relatedGrid, AbstractTransactionView.class);
			view.showTimeLine(treeItem, valueType);
		}
	}

	@Override
	public ProbeType createDetails(Component source, ShowTreeItem item) {
		// Details are shown by the same listener ancestor, located from the clicked component.
		return findTransactionTreeView(source).showDetails(item);
	}

	private TransactionTreeListener findTransactionTreeView(Component source) {
		return UiUtils.findAncestorOfClass(source, TransactionTreeListener.class);
	}
}
