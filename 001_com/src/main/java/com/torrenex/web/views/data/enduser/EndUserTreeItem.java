/*
 * Tree row wrapping one EndUserTransaction. Most getters read straight from the transaction, while
 * the bar and overhead cells also use the owning EndUserTreeContainer. The overhead cell's
 * dropdown emits one action per EndUserValueType, and onClientAction maps a clicked action back to
 * that type to open the view's time line.
 */
package com.torrenex.web.views.data.enduser;

import com.torrenex.agent.result.EndUserTransaction;
import com.torrenex.data.transactions.EndUserValueType;
import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.hierarchy.AbstractTreeGridView;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeDataProvider2;
import com.torrenex.web.views.widgets.NumberFormatter;

public class EndUserTreeItem extends HierarchyItem {

	private EndUserTransaction transaction;

	public EndUserTreeItem(EndUserTransaction transaction) {
		this.transaction = transaction;
	}

	public EndUserTransaction getTransaction() {
		return transaction;
	}

	@Override
	public String getName() {
		return transaction.getName();
	}

	public long getAveragePageLoadDuration() {
		return transaction.getAverageDuration();
	}
	
	public long getOverheadPercent() {
		return transaction.getDurationOverheadPercent();
	}
	
	public long getPageLoadCount() {
		return transaction.getCount();
	}

	public long getPageLoadDuration() {
		return transaction.getDuration();
	}

	/**
	 * The fraction is this item's share of the container total; for example, 100 of 400 gives
	 * 0.25, and a total of zero yields 0 rather than dividing.
	 */
	public HorizontalBarState getAveragePageLoadDurationBarState() {
		long totalDuration = getTreeContainer().getTotalDuration();
		long duration = getAveragePageLoadDuration();
		HorizontalBarState barState = new HorizontalBarState();
		barState.label = NumberFormatter.formatDuration(duration);
		barState.fraction = totalDuration > 0 ? duration * 1.0F / totalDuration : 0;
		return barState;
	}

	public long getAverageTransactionDuration() {
		return transaction.getAverageTransactionDuration();
	}

	public long getTransactionCount() {
		return transaction.getTransactionCount();
	}

	public long getTransactionDuration() {
		return transaction.getTransactionDuration();
	}

	/**
	 * A negative percent, such as -1, renders as the cached marker instead of a number.
	 */
	public String getAverageOverheadHtml() {
		StringBuilder html = new StringBuilder();
		long overheadPercent = getOverheadPercent();
		if (overheadPercent < 0) {
			html.append("[cached]");
		}
		else {
			html.append(overheadPercent).append(" %");
		}
		// Each menu entry's action is the enum constant's name, which onClientAction resolves with
		// getByName.
		if (getTreeContainer().getTreeGrid().isTimeLineAvailable()) {
			HtmlUtils.openDropdown(html, "[actions]");
			for (EndUserValueType valueType : EndUserValueType.values()) {
				appendMenuItem(html, "Show a time line of " + valueType.toString().toLowerCase(), null, valueType.name());
			}
			HtmlUtils.closeDropdown(html);
		}
		return html.toString();
	}
	
	@Override
	public void onClientAction(String action, AbstractTreeGridView<?> treeGrid) {
		super.onClientAction(action, treeGrid);
		// Actions that match no value type get only the superclass handling.
		EndUserValueType valueType = EndUserValueType.getByName(action);
		if (valueType != null) {
			UiUtils.getAncestor(treeGrid, EndUserView.class).showTimeLine(this, valueType);
		}
	}

	/**
	 * Relies on the owner being the EndUserTreeContainer that EndUserTreeGrid creates; any other
	 * owner fails the cast.
	 */
	public EndUserTreeContainer getTreeContainer() {
		return (EndUserTreeContainer) super.getOwner();
	}

	@Override
	public TreeDataProvider2<?> getOwner() {
		return getTreeContainer();
	}
}
