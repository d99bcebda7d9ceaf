package com.torrenex.web.views.data.common.treeitems;

import com.torrenex.vaadin.shared.DiffBarState;
import com.torrenex.web.views.widgets.NumberFormatter;

/**
 * A row of a comparison of two transaction trees. Time and count are the values of the first tree
 * (0 when the row is only in the second); the deltas are first minus second.
 */
public class DiffTreeItem extends TransactionTreeItem {

	private final TransactionTreeItem transaction;
	private final long timeDelta;
	private final long countDelta;
	private final long averageDelta;

	public DiffTreeItem(TransactionTreeItem transaction, long time, long count, long timeDelta, long countDelta,
			long averageDelta) {
		super(time, count);
		this.transaction = transaction;
		this.timeDelta = timeDelta;
		this.countDelta = countDelta;
		this.averageDelta = averageDelta;
	}

	public TransactionTreeItem getTransaction() {
		return transaction;
	}

	@Override
	public String getName() {
		return transaction.getName();
	}

	@Override
	public Object getKey() {
		return transaction.getKey();
	}

	public long getTimeDelta() {
		return timeDelta;
	}

	public long getCountDelta() {
		return countDelta;
	}

	public long getAverageDelta() {
		return averageDelta;
	}

	public DiffBarState getTimeDiffBar() {
		return diffBar(NumberFormatter.formatDuration(getTime()), getTime(), timeDelta, getLinkGenerator().getMaxTotalTime());
	}

	public DiffBarState getCountDiffBar() {
		return diffBar(String.valueOf(getCount()), getCount(), countDelta, getLinkGenerator().getMaxInvocations());
	}

	public DiffBarState getAverageDiffBar() {
		return diffBar(NumberFormatter.formatDuration(getAverage()), getAverage(), averageDelta,
				getLinkGenerator().getMaxAverageTime());
	}

	/**
	 * The bar covers the value plus what shrank, the changed share is the signed delta of that.
	 */
	private static DiffBarState diffBar(String label, long value, long delta, long max) {
		long weight = value + (delta < 0 ? -delta : 0);
		DiffBarState state = new DiffBarState();
		state.label = label;
		state.fraction = max > 0 ? Math.min(1f, 1f * weight / max) : 0;
		state.changeFraction = weight > 0 ? 1f * delta / weight : 0;
		return state;
	}
}
