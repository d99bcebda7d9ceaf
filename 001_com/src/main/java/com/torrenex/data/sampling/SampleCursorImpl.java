/*
 * A cursor into the samples of one transaction, described by name, transaction type, policy event
 * type and VM, plus a mutable Position. A position id of -1 marks "no data", and a missing
 * position counts the same way. isDataAvailable and getTime read the position, and
 * checkUnavailable fills in or refreshes that marker. Equality and hashing cover all five fields,
 * including the position.
 */
package com.torrenex.data.sampling;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.data.vmdata.VM;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class SampleCursorImpl implements SampleCursor {
   private String transactionName;
   private TransactionType transactionType;
   private PolicyEventType policyEventType;
   private final VM vm;
   /**
    * Null until setPosition or checkUnavailable assigns one.
    */
   private Position position;

   public SampleCursorImpl(String transactionName, TransactionType transactionType, PolicyEventType policyEventType, VM vm) {
      this.transactionName = transactionName;
      this.transactionType = transactionType;
      this.policyEventType = policyEventType;
      this.vm = vm;
   }

   /**
    * Copies the query fields only; the copy starts with no position, so isDataAvailable is false
    * for it.
    */
   public SampleCursorImpl(SampleCursorImpl other) {
      this.transactionName = other.transactionName;
      this.transactionType = other.transactionType;
      this.policyEventType = other.policyEventType;
      this.vm = other.vm;
   }

   public String getTransactionName() {
      return transactionName;
   }

   public TransactionType getTransactionType() {
      return transactionType;
   }

   public PolicyEventType getPolicyEventType() {
      return policyEventType;
   }

   public Position getPosition() {
      return position;
   }

   public void setPosition(Position position) {
      this.position = position;
   }

   @Override
   public boolean isDataAvailable() {
      return position != null && position.id != -1;
   }

   /**
    * Gives 0 when no position has been set.
    */
   @Override
   public long getTime() {
      return position != null ? position.time : 0;
   }

   @Override
   public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("SampleCursorImpl");
      sb.append("{transactionName='").append(transactionName).append('\'');
      sb.append(", policyEventType=").append(policyEventType);
      sb.append(", vm=").append(vm);
      sb.append(", position=").append(position);
      sb.append('}');
      return sb.toString();
   }

   /**
    * A missing position becomes id -1 stamped with the current time. An existing -1 position only
    * has its time refreshed. A real position is left untouched. Returns this so the call can be
    * chained.
    */
   public SampleCursorImpl checkUnavailable() {
      if (this.position == null) position = new Position(-1, System.currentTimeMillis());
      else if (position.id == -1) position.time = System.currentTimeMillis();
      return this;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SampleCursorImpl that = (SampleCursorImpl) o;

      if (policyEventType != that.policyEventType) return false;
      // Two cursors for the same transaction differ as soon as their positions differ in either id
      // or time.
      if (!Objects.equals(position, that.position)) return false;
      if (!Objects.equals(transactionName, that.transactionName)) return false;
      if (transactionType != that.transactionType) return false;
      return Objects.equals(vm, that.vm);

   }

   @Override
   public int hashCode() {
      int result = transactionName != null ? transactionName.hashCode() : 0;
      result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
      result = 31 * result + (policyEventType != null ? policyEventType.hashCode() : 0);
      result = 31 * result + (vm != null ? vm.hashCode() : 0);
      result = 31 * result + (position != null ? position.hashCode() : 0);
      return result;
   }

   public VM getVm() {
      return vm;
   }

   /**
    * Sample id plus timestamp in milliseconds; its fields are package-visible and mutable.
    */
   public static class Position implements Serializable {

      long id;
      long time;

      public Position(long id, long time) {
         this.id = id;
         this.time = time;
      }

      public long getId() {
         return id;
      }

      public void setId(long id) {
         this.id = id;
      }

      public long getTime() {
         return time;
      }

      public void setTime(long time) {
         this.time = time;
      }

      @Override
      public String toString() {
         final StringBuilder sb = new StringBuilder();
         sb.append("Position");
         sb.append("{id=").append(id);
         sb.append(", time=").append(time);
         // Appends the time in readable form as well as the raw millisecond number.
         sb.append(", ").append(new Date(time));
         sb.append('}');
         return sb.toString();
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;

         Position position = (Position) o;

         if (id != position.id) return false;
         return time == position.time;

      }

      @Override
      public int hashCode() {
         // Folds each long into an int by XOR of its high and low halves: an id of (1L << 32) | 5
         // contributes 1 ^ 5 = 4.
         int result = (int) (id ^ (id >>> 32));
         result = 31 * result + (int) (time ^ (time >>> 32));
         return result;
      }
   }
}
