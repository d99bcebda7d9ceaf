/*
 * Holds the largest average time, count and total time over the grid's current rows, recomputed
 * whenever the rows are replaced; TransactionRow divides each of its values by these maxima to
 * size its bars.
 */
package com.torrenex.web.views.dashboard.transactions;

import com.torrenex.web.common.containers.StatisticsUtil;
import com.torrenex.web.common.grid.GridDataProvider;

import java.util.List;

/**
 * Calculates aggregate values across transactions.
 */
public class TransactionAggregate extends GridDataProvider<TransactionRow>
{
    private long maxAverageTime;
    private long maxCount;
    private long maxTotalTime;

    public long getMaxAverageTime()
    {
        return maxAverageTime;
    }

    public long getMaxCount()
    {
        return maxCount;
    }

    public long getMaxTotalTime()
    {
        return maxTotalTime;
    }

    @Override
    public void setItems(List<TransactionRow> items)
    {
        // The maxima are refreshed together with the items so that the bar fractions match the
        // rows now shown.
        super.setItems(items);

        maxAverageTime = StatisticsUtil.max(items, TransactionRow::getAverageTime);
        maxCount = StatisticsUtil.max(items, TransactionRow::getCount);
        maxTotalTime = StatisticsUtil.max(items, TransactionRow::getTotalTime);
    }
}
