/*
 * Sample counts grouped into time buckets, each bucket an Entry with a start time, end time and
 * count. The covering interval is fixed at construction; the no-arg constructor leaves it null.
 * The entry list starts empty and is returned live, so callers fill it through getEntries().
 */
package com.torrenex.data.sampling;

import com.torrenex.util.TimeSlot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SampleHistogramData implements Serializable {
   private TimeSlot.Interval2 interval;
   /**
    * Created eagerly, so getEntries never returns null, even after the no-arg constructor.
    */
   private List<Entry> entries = new ArrayList<>();

   public SampleHistogramData() {
   }

   public SampleHistogramData(TimeSlot.Interval2 interval) {
      this.interval = interval;
   }

   public List<Entry> getEntries() {
      return entries;
   }

   public TimeSlot.Interval2 getInterval() {
      return interval;
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("SampleHistogramData");
      sb.append("{interval=").append(interval);
      sb.append(", entries=").append(entries);
      sb.append('}');
      return sb.toString();
   }

   /**
    * Fields are package-visible with getters only; the no-arg constructor leaves both times and
    * the count at 0.
    */
   public static class Entry implements Serializable {
      long startTime;
      long endTime;
      int sampleCount;

      public Entry(long startTime, long endTime, int sampleCount) {
         this.startTime = startTime;
         this.endTime = endTime;
         this.sampleCount = sampleCount;
      }

      public Entry() {
      }

      public long getStartTime() {
         return startTime;
      }

      public long getEndTime() {
         return endTime;
      }

      public int getSampleCount() {
         return sampleCount;
      }

      @Override
      public String toString() {
         final StringBuilder sb = new StringBuilder();
         sb.append("Entry");
         sb.append("{startTime=").append(startTime);
         sb.append(", endTime=").append(endTime);
         sb.append(", sampleCount=").append(sampleCount);
         sb.append('}');
         return sb.toString();
      }
   }
}
