/*
 * Builds the dashboard state for one Vm: each update aggregates stored transaction trees into
 * per-transaction data for the last day and the last hour, plus per-minute counts for the hour,
 * and applies them to TimelineData as one snapshot. refresh loads the latest minute trees and goes
 * through updateIfChanged, which skips the work when the end time matches the last applied
 * snapshot. Alerts are kept in a sorted map keyed by nanoseconds since class load, trimmed to a
 * day on each add and merged into timelines by getTimeline.
 */
package com.torrenex.dashboard.aggregation;

import com.torrenex.annotation.MethodNaming;
import com.torrenex.annotation.NamePart;
import com.torrenex.cache.VmCacheNode;
import com.torrenex.data.base.Interval;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.TimelineType;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.sampling.NameDictionaryProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Keeps track of the history of the dashboard data and alerts associated with a Vm.
 * 
 */
public class DashboardUpdater
{
  public static final int MINUTE_SLOTS = 60;
  /**
   * 720 two-minute slots span 1,440 minutes, one day.
   */
  public static final int TWO_MINUTE_SLOTS = 720;
  private final VmCacheNode source;
  private final NameDictionaryProvider dataStore;
  private final ConfigManager settings;
  private final TimelineData timelineData = new TimelineData();
  /**
   * Static, so all instances share one origin for alert keys; wall times are subtracted from it as
   * nanosecond values.
   */
  private static final long startNanos = System.nanoTime();
  /**
   * Sorted alerts for this vm, keyed by nano times relative to {@link #startNanos}.
   */
  private final SortedMap<Long, Alert> alerts = new TreeMap<>();

  public DashboardUpdater(VmCacheNode source, NameDictionaryProvider dataStore, ConfigManager settings)
  {
    this.source = source;
    this.dataStore = dataStore;
    this.settings = settings;
  }

  /**
   * The end time acts as a version: a repeat call for the same end time does nothing, and the lock
   * serializes updates through this method.
   */
  public synchronized void updateIfChanged(TransactionTree hourTree, TransactionTree hourOverdueTree, long endTime, long updateTime, long floorTime)
  {
    if (endTime != timelineData.getLastUpdate())
    {
      updateDashboard(hourTree, hourOverdueTree, endTime, updateTime, floorTime);
    }
  }

  @MethodNaming(naming = { @NamePart(text = "update dashboard") })
  protected void updateDashboard(TransactionTree hourTree, TransactionTree hourOverdueTree, long endTime, long updateTime, long floorTime)
  {
    // Long.MIN_VALUE as updateTime makes applySnapshot skip the day-history sample.
    TimelineData.Snapshot snapshot = new TimelineData.Snapshot(endTime, updateTime);

    // Despite its name this map covers the day, from hourly trees plus minute trees filling the
    // gaps, and supplies the day side of each pair.
    Map<TransactionInfo, DashboardTransaction> hourData = collectHourData(snapshot, hourTree, hourOverdueTree, endTime, floorTime);
    Map<TransactionInfo, TransactionPair> transactions = new HashMap<>();
    for (Map.Entry<TransactionInfo, DashboardTransaction> e : hourData.entrySet())
    {
      transactions.put(e.getKey(), new TransactionPair(e.getValue()));
    }
    Map<TransactionInfo, DashboardTransaction> minuteData = collectMinuteData(snapshot, hourTree, hourOverdueTree, endTime, floorTime);
    for (Map.Entry<TransactionInfo, DashboardTransaction> e : minuteData.entrySet())
    {
      // A transaction seen only in the last hour gets a pair whose day side is its own minute
      // entry; day-only transactions keep a null hour side, which getTransactions skips.
      transactions.computeIfAbsent(e.getKey(), v -> new TransactionPair(e.getValue())).setHourTransaction(e.getValue());
    }
    snapshot.transactions = transactions;
    timelineData.applySnapshot(snapshot);
  }

  public void updateHistory(long[] all, long[] filtered, long updateTime, long floorTime)
  {
    timelineData.update(all, filtered, updateTime, floorTime);
  }

  public DashboardTimeline getTimeline(SparkLineRange rangeName, TimelineType timelineType, long wallTime)
  {
    DashboardTimeline timeline = timelineData.buildTimeline(rangeName, timelineType,
        settings.getGlobalConfig(false).getFrequencyUnit());
    synchronized (alerts)
    {
      // tailMap has no upper bound, so this keeps every alert from the range length before
      // wallTime onward, e.g. a 3,600,000,000,000 ns range keeps the last hour and anything later.
      Collection<Alert> rangeAlerts = alerts.tailMap(toRelativeNanos(wallTime) - rangeName.getRangeInterval().getNanos()).values();
      for (Alert alert : rangeAlerts)
        timeline.getAlerts().add(alert);
    }
    return timeline;
  }

  private static long toRelativeNanos(long wallTime)
  {
    return wallTime - startNanos;
  }

  public void refresh(long now)
  {
    // If the floor start for now is 120,000 and the interval 60,000 ms, floorTime is 60,000, one
    // full interval back.
    long floorTime = TransactionDataInterval.getRecordingInterval().getFloorStartTime(now) - TransactionDataInterval.getRecordingInterval().getMillis();
    NameDictionaryProvider.QueryResult result = dataStore.loadLatest(source.getVmId(), TransactionDataInterval.MINUTE, TransactionDataType.TRANSACTION, floorTime);
    TransactionTree tree = dataStore.loadLatest(source.getVmId(), TransactionDataInterval.MINUTE, TransactionDataType.OVERDUE, floorTime).getTree();
    // The query's rollup value goes into the floorTime position, where the collectors pass it to
    // getRollupCount.
    updateIfChanged(result.getTree(), tree, floorTime, Long.MIN_VALUE, result.getRollup());
  }

  private Map<TransactionInfo, DashboardTransaction> collectMinuteData(TimelineData.Snapshot snapshot, TransactionTree rollupTree, TransactionTree overdueTree,
      long endTime, long floorTime)
  {
    // The aggregator never writes the last slot, so slot 59 holds only the latest tree's scaled
    // count set below.
    long[] all = new long[MINUTE_SLOTS];
    long[] web = new long[MINUTE_SLOTS];
    TransactionAggregator aggregator = new TransactionAggregator();
    // No series is attached yet, so the latest trees add only to per-transaction data and to the
    // totals read right after.
    rollupTree.visit(aggregator);
    if (overdueTree != null)
      overdueTree.visit(aggregator.setOverdue(true));
    long rollupCount = NameDictionaryProvider.getRollupCount(floorTime);
    all[MINUTE_SLOTS - 1] = aggregator.getTotalCount() * rollupCount;
    web[MINUTE_SLOTS - 1] = aggregator.getWebCount() * rollupCount;
    TreeLoader visitor = new TreeLoader(aggregator, endTime);
    // One recording interval after endTime minus an hour, so the window spans one hour ending at
    // endTime.
    long startTimestamp = endTime - Interval.HOUR.getMillis() + TransactionDataInterval.getRecordingInterval().getMillis();

    aggregator.setSeries(all, web).setOverdue(false);
    dataStore.visitTrees(source.getVmId(), TransactionDataInterval.MINUTE, TransactionDataType.TRANSACTION, startTimestamp, endTime, visitor);
    // Without a series, overdue trees add no slot values and TreeLoader visits them in finishTree.
    aggregator.setSeries(null, null).setOverdue(true);
    dataStore.visitTrees(source.getVmId(), TransactionDataInterval.MINUTE, TransactionDataType.OVERDUE, startTimestamp, endTime, visitor);
    snapshot.allCounts = all;
    snapshot.filteredCounts = web;
    return aggregator.getDashboardTransactions();
  }

  private Map<TransactionInfo, DashboardTransaction> collectHourData(TimelineData.Snapshot snapshot, TransactionTree rollupTree, TransactionTree overdueTree,
      long endTime, long floorTime)
  {
    TransactionAggregator aggregator = new TransactionAggregator();
    rollupTree.visit(aggregator);
    if (overdueTree != null)
      overdueTree.visit(aggregator.setOverdue(true));
    long rollupCount = NameDictionaryProvider.getRollupCount(floorTime);
    snapshot.allTotal = aggregator.getTotalCount() * rollupCount;
    snapshot.webTotal = aggregator.getWebCount() * rollupCount;
    TreeLoader visitor = new TreeLoader(aggregator, endTime);
    long startTimestamp = endTime - Interval.DAY.getMillis() + TransactionDataInterval.getRecordingInterval().getMillis();
    
    aggregator.setOverdue(false);
    dataStore.visitTrees(this.source.getVmId(), TransactionDataInterval.HOUR, TransactionDataType.TRANSACTION, startTimestamp, endTime, visitor);
    // These stay Long.MAX_VALUE and Long.MIN_VALUE when no hourly tree came back.
    long lowTimestamp = visitor.minTime;
    long highTimestamp = visitor.maxTime;
    
    aggregator.setOverdue(true);
    // Overdue hourly trees are read only over the span that had hourly data; the +1 moves the end
    // past highTimestamp.
    dataStore.visitTrees(this.source.getVmId(), TransactionDataInterval.HOUR, TransactionDataType.OVERDUE, lowTimestamp, highTimestamp+1, visitor);

    aggregator.setOverdue(false);
    queryMinutes(TransactionDataType.TRANSACTION, endTime, visitor, startTimestamp, lowTimestamp, highTimestamp);

    aggregator.setOverdue(true);
    queryMinutes(TransactionDataType.OVERDUE, endTime, visitor, startTimestamp, lowTimestamp, highTimestamp);
    return aggregator.getDashboardTransactions();
  }

  private void queryMinutes(TransactionDataType rollup, long endTimestamp, TreeLoader visitor, long startTimestamp, long lowTimestamp, long highTimestamp)
  {
    // No hourly data was found: query the whole range at minute resolution
    if (highTimestamp == Long.MIN_VALUE)
      dataStore.visitTrees(source.getVmId(), TransactionDataInterval.MINUTE, rollup, startTimestamp, endTimestamp, visitor);
    else
    {
      // Minute trees fill the gap before the first hourly tree and from one hour after the last
      // one, whose hour is taken as covered.
      dataStore.visitTrees(source.getVmId(), TransactionDataInterval.MINUTE, rollup, startTimestamp, lowTimestamp, visitor);
      dataStore.visitTrees(source.getVmId(), TransactionDataInterval.MINUTE, rollup, highTimestamp + Interval.HOUR.getMillis(), endTimestamp, visitor);
    }
  }

  public Collection<DashboardTransaction> getTransactions(SparkLineRange range)
  {
    ArrayList<DashboardTransaction> rc = new ArrayList<DashboardTransaction>();
    // Each update builds a fresh map, so this values view is not changed by later updates.
    for (TransactionPair pair : timelineData.getTransactions())
    {
      DashboardTransaction dt = pair.getTransaction(range);
      if (dt != null)
        rc.add(dt);
    }
    return rc;
  }

  public void addAlert(Alert alert, long wallTime)
  {
    synchronized (alerts)
    {
      long key = toRelativeNanos(wallTime);
      // Bumping by one nanosecond keeps alerts that arrive at the same instant.
      while (alerts.containsKey(key))
        key++;
      alerts.put(key, alert);
      // Drops alerts more than one day older than the newest key.
      alerts.headMap(key - Interval.DAY.getNanos()).clear();
    }
  }

  /**
   * getTransaction returns the day side for LAST_DAY and the hour side, possibly null, for any
   * other range.
   */
  public static class TransactionPair
  {
    DashboardTransaction dayTransaction;
    DashboardTransaction hourTransaction;

    public TransactionPair(DashboardTransaction dayTransaction)
    {
      this.dayTransaction = dayTransaction;
    }

    public void setHourTransaction(DashboardTransaction hourTransaction)
    {
      this.hourTransaction = hourTransaction;
      hourTransaction.setName(dayTransaction.getName());
    }

    public DashboardTransaction getTransaction(SparkLineRange sparkLineRange)
    {
      if (sparkLineRange == SparkLineRange.LAST_DAY)
        return dayTransaction;
      return hourTransaction;
    }
  }
}
