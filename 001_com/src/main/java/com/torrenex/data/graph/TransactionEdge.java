/*
 * The weighted link from one TransactionVertex to another; its start vertex is implied by the map
 * that holds it. Identity is the end vertex alone, so two edges to the same target are equal
 * whatever their count and time.
 */
package com.torrenex.data.graph;

import java.io.Serializable;

public class TransactionEdge implements Serializable {
   private TransactionVertex endVertex;
   private long count;
   private long time;

   public TransactionEdge(TransactionVertex endVertex, long count, long time) {
      this.endVertex = endVertex;
      this.count = count;
      this.time = time;
   }

   /**
    * Merges a second edge to the same target by summing its count and time into this one; the end
    * vertex is not compared here.
    */
   public void add(TransactionEdge edge) {
      this.count += edge.count;
      this.time += edge.time;
   }

   public TransactionVertex getEndVertex() {
      return endVertex;
   }

   public long getCount() {
      return count;
   }

   public long getTime() {
      return time;
   }

   /**
    * count and time are left out, so a matching edge can be found in a map and updated in place.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TransactionEdge that = (TransactionEdge) o;

      return endVertex.equals(that.endVertex);

   }

   @Override
   public int hashCode() {
      return endVertex.hashCode();
   }

   @Override
   public String toString() {
      return "TransactionEdge{" +
              "count=" + count +
              ", time=" + time +
              '}';
   }
}
