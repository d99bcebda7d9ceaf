/*
 * Tracks one connection trigger for one VM and fires its actions while active connections stay
 * below the trigger's count. Depending on the start mode, the tracker becomes active at once or
 * only after the count is first reached, and it then stays active. Each evaluate call measures how
 * long the shortfall has lasted. It fires once the shortfall reaches the minimum time, and no more
 * often than the inhibition interval allows.
 */
package com.torrenex.alert;

import com.torrenex.data.config.triggers.ConnectionTrigger;
import com.torrenex.data.vmdata.VM;
import com.torrenex.heap.service.AgentContext;

public class TriggerTracker {
   private ConnectionTrigger trigger;
   private final VM vm;
   private boolean active;
   private long lastFiredNanos = Long.MIN_VALUE;
   private long windowStart = Long.MIN_VALUE;

   public TriggerTracker(ConnectionTrigger trigger, VM vm) {
      this.trigger = trigger;
      this.vm = vm;
   }

   public ConnectionTrigger getTrigger() {
      return trigger;
   }

   public void evaluate(long alertTime, long time, int activeConnections, AgentContext vmFinder) {
      if (!active) {
         if (trigger.getStartMode()==ConnectionTrigger.StartMode.IMMEDIATELY) {
            active = true;
         } else if (activeConnections >= trigger.getCount()) {
            active = true;
         }
      }
      if (active && activeConnections < trigger.getCount() ) {
         // Example with count 3 and a 10 s minimum: a drop to 2 at time t starts the window, and
         // the first call at t+10 s or later fires.
         if (windowStart == Long.MIN_VALUE) windowStart = time;
         if (time - windowStart >= trigger.getMinimumTimeUnit().getNanos(trigger.getMinimumTime())) {
            // The first firing skips the inhibition check. Later firings need the inhibition
            // interval to have passed since the previous one.
            if (lastFiredNanos == Long.MIN_VALUE || time - lastFiredNanos >= trigger.getInhibitionInterval().getNanos(trigger.getInhibitionTime())) {
               lastFiredNanos = time;
               TriggerHandler.fireActions(vmFinder, trigger.getTriggerActions(), null, vm, alertTime);
            }
         }
      } else {
         // Any call that is not short of the count resets the window, so the minimum time must
         // pass without a break.
         windowStart = Long.MIN_VALUE;
      }
   }

   public void setTrigger(final ConnectionTrigger connectionTrigger) {
      // This replaces the trigger but keeps the activation, window and last-fire state.
      this.trigger = connectionTrigger;
   }

}
