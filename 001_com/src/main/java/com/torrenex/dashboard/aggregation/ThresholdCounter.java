/*
 * Records when each threshold was violated and reports, per threshold, how many violations fall
 * within a recent interval, keeping about a day of samples. Times are nanosecond values made
 * relative to this instance's creation.
 */
package com.torrenex.dashboard.aggregation;

import com.welneria.framework.events.ViolationCount;
import com.torrenex.data.base.Interval;
import com.torrenex.data.vmdata.ThresholdIdentifier;

import java.util.HashMap;
import java.util.Map;

public class ThresholdCounter
{
  private final long startNanos = System.nanoTime();
  private final Map<ThresholdIdentifier, ThresholdBucket> buckets = new HashMap<>();

  public synchronized void record(long time, ThresholdIdentifier threshold)
  {
    bucketFor(threshold).add(toRelativeNanos(time));
  }

  public synchronized Map<ThresholdIdentifier, ViolationCount> drainCounts(long time, Interval interval)
  {
    long relativeNanos = toRelativeNanos(time);
    Map<ThresholdIdentifier, ViolationCount> rc = new HashMap<>();
    long startTimestamp = relativeNanos - interval.getNanos();
    long keepTimestamp = relativeNanos - Interval.DAY.getNanos();
    for (Map.Entry<ThresholdIdentifier, ThresholdBucket> en : buckets.entrySet())
    {
      SortedTimestamps ts = en.getValue().samples;
      // findIndex gives the first sample at or after the start, so the count covers every sample
      // since; thresholds with none are left out.
      int index = ts.findIndex(startTimestamp);
      int count = ts.size() - index;
      if (count > 0)
        rc.put(en.getKey(), new ViolationCount(count));
      // With a one-day interval the two cutoffs match and the index is reused.
      if (keepTimestamp != startTimestamp)
        index = ts.findIndex(keepTimestamp);
      // Counted samples stay; only those older than a day are dropped, and only once more than 100
      // have built up.
      if (index > 100)
        ts.discardBefore(index);
    }
    return rc;
  }

  private long toRelativeNanos(long time)
  {
    return time - startNanos;
  }

  private ThresholdBucket bucketFor(ThresholdIdentifier threshold)
  {
    return buckets.computeIfAbsent(threshold, id -> new ThresholdBucket());
  }
  public static class ThresholdBucket
  {
    /**
     * Contains the data points for this bucket
     */
    SortedTimestamps samples = new SortedTimestamps();

    public void add(long relativeNanos)
    {
      samples.add(relativeNanos);
    }
  }
}
