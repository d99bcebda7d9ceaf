/*
 * Handles a threshold trigger for one cached VM node and decides which VM its actions name.
 * triggerWith records the sample that crossed the threshold and passes on to the shared trigger
 * logic with a count of 1. When a tick fires, handleTick uses the group VM as it is, or, for a
 * group node, scans the collector's values for that telemetry and picks the VM with the most
 * extreme value.
 */
package com.torrenex.alert;

import com.torrenex.cache.AbstractTelemetryCache.ExpiryListener;
import com.torrenex.cache.VmCacheNode;
import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.data.vmdata.VM;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.threshold.Sample;

public class ThresholdHandler
    extends TriggerHandler
{

  private final VmCacheNode collector;

  private Sample source;

  private final PeakTracker peak = new PeakTracker();

  public ThresholdHandler(final ThresholdTrigger trigger, final VmCacheNode collector)
  {
    super(trigger, collector.getVm());
    this.collector = collector;
  }

  public synchronized void triggerWith(final long now, final long interval, final Sample source, final VM vm, final AgentContext finder)
  {
    this.source = source;
    super.triggerWith(now, interval, 1L, vm, finder);
  }

  @Override
  protected void handleTick(final long now, final AgentContext finder)
  {
    VM target = groupVm;
    if (groupVm != null && groupVm.isGroupNode() && source != null)
    {
      // prepare() resets the tracker, which then receives each VM's value through expire.
      collector.forEachValue(source.getIdentifier().getTelemetryIdentifier(), peak.prepare());
      // This is null if the collector reported no values.
      target = peak.bestVm;
    }
    fireActions(finder, trigger.getTriggerActions(), target, vm, now);
  }

  private class PeakTracker
      implements ExpiryListener
  {

    private VM bestVm;

    private long bestValue;

    PeakTracker prepare()
    {
      bestVm = null;
      // An upper threshold looks for the largest value, so the search starts at MIN_VALUE. A lower
      // threshold starts at MAX_VALUE and looks for the smallest.
      if (source.isUpper())
      {
        peak.bestValue = Long.MIN_VALUE;
      }
      else
      {
        peak.bestValue = Long.MAX_VALUE;
      }
      return this;
    }

    @Override
    public void expire(VM vm, long value)
    {
      // The first VM seen is the fallback, so a target exists even when all values are MIN_VALUE,
      // which are skipped. Upper example: A=MIN picks A, B=5 replaces it, and C=3 leaves B.
      if (bestVm == null)
      {
        bestVm = vm;
      }
      if (value != Long.MIN_VALUE)
      {
        if (source.isUpper())
        {
          if (value > bestValue)
          {
            bestValue = value;
            bestVm = vm;
          }
        }
        else if (value < bestValue)
        {
          bestValue = value;
          bestVm = vm;
        }
      }
    }

  }

}
