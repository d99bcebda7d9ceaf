/*
 * Adds numeric measures and bar states to a transaction row. Each bar's fraction is the row's
 * value divided by the matching maximum held in the TransactionAggregate. Only the measure chosen
 * as primary in the user's dashboard settings keeps its bar visible.
 */
package com.torrenex.web.views.dashboard.transactions;

import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.user.viewsettings.TransactionPrimaryMeasure;
import com.torrenex.vaadin.shared.HorizontalBarState;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.views.widgets.NumberFormatter;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as value object row for the GridDashboardComponent.
 */
public class TransactionRow extends TransactionItem
{
    /**
     * Read when bars are requested rather than at construction, so maxima computed after the row
     * is created are still used.
     */
    private TransactionAggregate aggregate;

    public TransactionRow(TransactionAggregate aggregate, DashboardTransaction transaction)
    {
        super(transaction);
        this.aggregate = aggregate;
    }

    public long getAverageTime()
    {
        // These three getters feed TransactionAggregate's maxima, which are the same values the
        // bar methods scale.
        return getTransaction().getAverageTime(true);
    }

    public long getCount()
    {
        return getTransaction().getTotalCount();
    }

    public long getTotalTime()
    {
        return getTransaction().getTime();
    }

    public @NotNull HorizontalBarState getAverageTimeBar()
    {
        return createBarState(isPrimaryMeasure(TransactionPrimaryMeasure.AVERAGE_TIME), getTransaction().getAverageTime(true), aggregate.getMaxAverageTime(), true);
    }

    public @NotNull HorizontalBarState getCountBar()
    {
        return createBarState(isPrimaryMeasure(TransactionPrimaryMeasure.COUNT), getTransaction().getTotalCount(), aggregate.getMaxCount(), false);
    }

    public @NotNull HorizontalBarState getTotalTimeBar()
    {
        return createBarState(isPrimaryMeasure(TransactionPrimaryMeasure.TOTAL_TIME), getTransaction().getTime(), aggregate.getMaxTotalTime(), true);
    }

    private boolean isPrimaryMeasure(TransactionPrimaryMeasure primaryMeasure)
    {
        // Read on every call, so a changed setting applies to the next bar request without
        // rebuilding the rows.
        return TorrenexApplication.getInstance().getUser().getViewSettings().getDashboardSettings().getTransactionPrimaryMeasure() == primaryMeasure;
    }

    private HorizontalBarState createBarState(boolean primaryMeasure, long value, long max, boolean duration)
    {
        HorizontalBarState barState = new HorizontalBarState();
        barState.label = formatValue(value, duration);
        // The divisor is at least 1 to avoid division by zero: value 250 with max 1000 gives 0.25,
        // and value 0 with max 0 gives 0.
        barState.fraction = 1.0f * value / Math.max(1L, max);
        // Other measures keep their formatted label but get the "hide" style for the bar.
        barState.barStyleName = primaryMeasure ? "" : "hide";
        return barState;
    }

    private String formatValue(long value, boolean duration)
    {
        if (duration) {
            return NumberFormatter.formatDuration(value);
        }
        else {
            return NumberFormatter.formatNumber(value);
        }
    }

}
