/*
 * Choices of where transaction names come from, each with a text for recorded and for sampled data
 * and the transaction tree intervals to read. The start of the sampling window is derived from the
 * last listed interval. SAMPLED has no intervals, so its window starts at 0. LAST_MONTH overrides
 * both the window start and the multiple-data-point check.
 */
package com.torrenex.data.sampling;

import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionTreeInterval;

public enum SampleTransactionNameSource {

   LAST_HOUR("Recorded during the last hour", "Sampled during the last hour", new TransactionTreeInterval[] { TransactionTreeInterval.HOUR }),
   LAST_DAY("Recorded during the last day", "Sampled during the last day", new TransactionTreeInterval[] { TransactionTreeInterval.HOUR, TransactionTreeInterval.DAY }),
   LAST_MONTH("Recorded during the last month", "Sampled during the last month", new TransactionTreeInterval[] { TransactionTreeInterval.HOUR, TransactionTreeInterval.DAY }) {
      // Only a DAY interval counts as multiple data points, and only for LAST_MONTH.
      @Override
      public boolean isMultipleDataPoints(TransactionTreeInterval interval) {
         return interval == TransactionTreeInterval.DAY;
      }

      // Does not use the intervals array, so the month window is not limited to the DAY extent
      // that the inherited method would subtract.
      @Override
      public long getStartSampleTime(long currentTime) {
         // subtract 31 days, floor to start of day, then move back half a day
         return TransactionDataInterval.DAY.getFloorStartTime(currentTime - 31 * TransactionDataInterval.DAY.getMillis()) - TransactionDataInterval.DAY.getMillis() / 2;
      }
   },
   /**
    * Uses one description for both texts and a null interval array.
    */
   SAMPLED("All sampled transactions");

   private final String recordedDescription, sampledDescription;
   private final TransactionTreeInterval[] transactionTreeIntervals;

   private SampleTransactionNameSource(String description) {
      this(description, description, null);
   }

   private SampleTransactionNameSource(String recordedDescription, String sampledDescription, TransactionTreeInterval[] transactionTreeIntervals) {
      this.recordedDescription = recordedDescription;
      this.sampledDescription = sampledDescription;
      this.transactionTreeIntervals = transactionTreeIntervals;
   }

   /**
    * Returns the shared array itself, or null for SAMPLED.
    */
   public TransactionTreeInterval[] getTransactionTreeIntervals() {
      return transactionTreeIntervals;
   }

   public boolean isMultipleDataPoints(TransactionTreeInterval interval) {
      return false;
   }

   /**
    * Subtracts the time extent of the last interval, so LAST_HOUR goes back one HOUR extent and
    * LAST_DAY one DAY extent.
    */
   public long getStartSampleTime(long currentTime) {
      if (transactionTreeIntervals == null) return 0;
      return currentTime - transactionTreeIntervals[transactionTreeIntervals.length - 1].getTimeExtent();
   }

   public String getSampledVerbose() {
      return sampledDescription;
   }

   /**
    * Returns the recorded text; the sampled text comes from getSampledVerbose.
    */
   @Override
   public String toString() {
      return recordedDescription;
   }
}
