package com.torrenex.web.views.dashboard.problems;

import com.torrenex.web.common.containers.StatisticsUtil;
import com.torrenex.web.common.grid.GridDataProvider;

import java.util.List;

/**
 * The problem rows of the dashboard with the largest event count and the largest event share
 * among them, against which the bars are scaled.
 */
public class ProblemsTotals extends GridDataProvider<ProblemItem> {

	private long maxCount;
	private double maxFraction;

	public long getMaxCount() {
		return maxCount;
	}

	public double getMaxFraction() {
		return maxFraction;
	}

	/**
	 * The maxima are recomputed from the new rows, so the bars always scale against the shown set.
	 */
	@Override
	public void setItems(List<ProblemItem> items) {
		super.setItems(items);
		maxCount = StatisticsUtil.max(items, ProblemItem::getEventCount);
		maxFraction = StatisticsUtil.maxDouble(items, ProblemItem::getCountFraction);
	}
}
