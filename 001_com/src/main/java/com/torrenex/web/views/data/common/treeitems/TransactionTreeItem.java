package com.torrenex.web.views.data.common.treeitems;

import com.torrenex.data.transactions.TransactionTreeIdentifier;
import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.hierarchy.HierarchyItem;
import com.torrenex.web.common.hierarchy.TreeItemActions;
import com.torrenex.web.views.data.common.transactiontree.TransactionTreeContainer;
import com.torrenex.web.views.widgets.NumberFormatter;

/**
 * A row of a transaction tree grid: a label with a total time and an invocation count. The bars
 * are scaled against the maxima that the owning TransactionTreeContainer keeps.
 */
public abstract class TransactionTreeItem extends HierarchyItem implements TreeItemActions {

	private final long time;
	private final long count;

	protected TransactionTreeItem(long time, long count) {
		this.time = time;
		this.count = count;
	}

	public long getTime() {
		return time;
	}

	public long getCount() {
		return count;
	}

	/**
	 * The average time of one invocation, 0 without invocations.
	 */
	public long getAverage() {
		long count = getCount();
		return count > 0 ? getTime() / count : 0;
	}

	public long getTimeBarValue() {
		return getTime();
	}

	public long getCountBarValue() {
		return getCount();
	}

	public long getAverageBarValue() {
		return getAverage();
	}

	public HorizontalBarState getBarState() {
		HorizontalBarState state = new HorizontalBarState();
		state.label = NumberFormatter.formatDuration(getTime());
		TransactionTreeContainer<?> container = getLinkGenerator();
		long max = container != null ? container.getMaxTotalTime() : 0;
		state.fraction = max > 0 ? Math.min(1f, 1f * getTime() / max) : 0;
		return state;
	}

	/**
	 * The server-side identity of the row for its time lines, null for rows without one.
	 */
	public TransactionTreeIdentifier getTreeIdentifier() {
		return null;
	}

	public String getHtmlLabel() {
		return HtmlUtils.cellHtmlWithActions(getName(), false, this);
	}

	/**
	 * The container that owns this item builds and handles its action links.
	 */
	public TransactionTreeContainer<?> getLinkGenerator() {
		return (TransactionTreeContainer<?>) getOwner();
	}

	@Override
	public void addTreeItemActions(StringBuilder html) {
	}

	@Override
	public String toString() {
		return getName() + " time=" + time + " count=" + count;
	}
}
