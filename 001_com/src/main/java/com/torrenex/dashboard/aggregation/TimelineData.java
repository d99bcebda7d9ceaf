/*
 * Holds what the dashboard timelines are drawn from: two 720-slot two-minute series for the last
 * day, two 60-slot per-minute arrays for the last hour, the last update time and the current
 * transaction pairs. DashboardUpdater replaces the hour arrays and pairs through applySnapshot and
 * feeds the day series through update and applySnapshot; every access is synchronized on this
 * object.
 */
package com.torrenex.dashboard.aggregation;

import com.torrenex.server.cache.series.BucketSeries;
import com.torrenex.server.cache.series.Series;
import com.torrenex.data.base.Interval;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.TimelineType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.util.TimeSlot;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The data stored to build a timeline
 *
 */
class TimelineData
{
  private final Series allHistory = new BucketSeries(DashboardUpdater.TWO_MINUTE_SLOTS, Interval.TWO_MINUTES, false);
  private final Series filteredHistory = new BucketSeries(DashboardUpdater.TWO_MINUTE_SLOTS, Interval.TWO_MINUTES, false);
  private long[] lastHourAll = new long[DashboardUpdater.MINUTE_SLOTS];
  private long[] lastHourFiltered = new long[DashboardUpdater.MINUTE_SLOTS];

  private long lastUpdate;
  private long lastFloorTime;
  private Map<TransactionInfo, DashboardUpdater.TransactionPair> transactions = new HashMap<>();

  public synchronized long getLastUpdate()
  {
    return lastUpdate;
  }

  public synchronized Collection<DashboardUpdater.TransactionPair> getTransactions()
  {
    return transactions.values();
  }

  public synchronized DashboardTimeline buildTimeline(SparkLineRange range, TimelineType type, FrequencyUnit frequencyUnit)
  {
    long startTime;
    long[] counts;
    int pointCount;
    if (range == SparkLineRange.LAST_DAY)
    {
      // The day timeline starts at lastFloorTime floored to two minutes; the hour timeline starts
      // at lastUpdate.
      startTime = TimeSlot.floor(lastFloorTime, TimeSlot.Interval2.TWO_MINUTES);
      pointCount = DashboardUpdater.TWO_MINUTE_SLOTS;
      if (type == TimelineType.ALL)
        counts = allHistory.values();
      else
        counts = filteredHistory.values();
    }
    else
    {
      startTime = lastUpdate;
      pointCount = DashboardUpdater.MINUTE_SLOTS;
      if (type == TimelineType.ALL)
        counts = lastHourAll;
      else
        counts = lastHourFiltered;
    }
    // Milliseconds per point, e.g. an 86,400,000 ms range over 720 points gives 120,000; the start
    // passed on is shifted by half of this to the middle of the first point.
    int latestInterval = (int)(range.getRangeInterval().getMillis() / pointCount);

    return new DashboardTimeline(counts, range, latestInterval, frequencyUnit, startTime + (latestInterval / 2));
  }

  public synchronized void update(long[] allCounts, long[] filteredCounts, long updateTime, long floorTime)
  {
    if (allCounts != null)
      allHistory.addValues(allCounts, updateTime);
    if (filteredCounts != null)
      filteredHistory.addValues(filteredCounts, updateTime);
    lastFloorTime = floorTime;
  }

  public synchronized void applySnapshot(Snapshot source)
  {
    lastHourAll = source.allCounts;
    lastHourFiltered = source.filteredCounts;
    lastUpdate = source.timestamp;
    transactions = source.transactions;
    // Long.MIN_VALUE, as passed from refresh, means no day-history sample comes with this
    // snapshot.
    if (source.interval != Long.MIN_VALUE)
    {
      if (allHistory.addSample(source.allTotal, source.interval))
      {
        // lastFloorTime moves to this snapshot's time only when the all-history series reports
        // true; the filtered series gets its sample either way.
        lastFloorTime = lastUpdate;
      }
      filteredHistory.addSample(source.webTotal, source.interval);
    }
  }

  /**
   * Filled by DashboardUpdater before being applied: timestamp is the end time, interval the
   * update time, totals come from the latest trees and count arrays from the minute pass.
   */
  public static class Snapshot
  {
    public long[] allCounts;
    public long[] filteredCounts;
    public Map<TransactionInfo, DashboardUpdater.TransactionPair> transactions;
    public long timestamp;
    public long interval;
    public long allTotal;
    public long webTotal;

    public Snapshot(long timestamp, long interval)
    {
      this.timestamp = timestamp;
      this.interval = interval;
    }
  }
}
