/*
 * A transaction observed on one container vertex, keyed by container, transaction name and whether
 * it is a call site. Outgoing edges are kept in a lazily created map. An edge arriving for an end
 * vertex that is already present is merged into the stored edge instead of being added twice. init
 * must run before equals or hashCode, since both dereference the container and the name.
 */
package com.torrenex.data.graph;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TransactionVertex implements Serializable {
   private ContainerVertex containerVertex;
   private String transactionName;
   private boolean callSite;
   /**
    * Each edge maps to itself so that get returns the stored instance; only that instance has
    * count and time.
    */
   private Map<TransactionEdge, TransactionEdge> outgoingEdges;

   public TransactionVertex init(ContainerVertex containerVertex, String transactionName, boolean callSite) {
      this.containerVertex = containerVertex;
      this.transactionName = transactionName;
      this.callSite = callSite;
      return this;
   }

   /**
    * With no edge to this target yet, the new edge itself is stored, so later add calls mutate the
    * caller's object. Otherwise the stored edge takes the sums.
    */
   public void addEdge(TransactionEdge edge) {
      if (outgoingEdges == null) outgoingEdges = new HashMap<>();
      TransactionEdge oldEdge = outgoingEdges.get(edge);
      if (oldEdge == null) {
         outgoingEdges.put(edge, edge);
      } else {
         oldEdge.add(edge);
      }
   }

   /**
    * When nothing was ever added, returns the immutable empty set; otherwise returns a live view
    * of the map keys.
    */
   public Set<TransactionEdge> getOutgoingEdges() {
      return outgoingEdges == null ? Collections.<TransactionEdge> emptySet() : outgoingEdges.keySet();
   }

   public ContainerVertex getContainerVertex() {
      return containerVertex;
   }

   public String getTransactionName() {
      return transactionName;
   }

   public boolean isCallSite() {
      return callSite;
   }

   /**
    * outgoingEdges is excluded, so adding edges leaves equality and the hash code unchanged.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      TransactionVertex that = (TransactionVertex) o;

      if (callSite != that.callSite) return false;
      if (!containerVertex.equals(that.containerVertex)) return false;
      return transactionName.equals(that.transactionName);

   }

   @Override
   public int hashCode() {
      int result = containerVertex.hashCode();
      result = 31 * result + transactionName.hashCode();
      result = 31 * result + (callSite ? 1 : 0);
      return result;
   }

   @Override
   public String toString() {
      return "TransactionVertex{" +
              "containerVertex=" + containerVertex +
              ", transactionName='" + transactionName + '\'' +
              ", callSite=" + callSite +
              ", outgoingEdges=" + outgoingEdges +
              '}';
   }
}
