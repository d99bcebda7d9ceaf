/*
 * Bundles the container vertices, keyed by their id, with the container edges between them. The
 * vertex map is stored as the reference passed in, while the edges are copied into a new list.
 */
package com.torrenex.data.graph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class TransactionGraph implements Serializable {
   private Map<String, ContainerVertex> containerVertices;
   private List<ContainerEdge> containerEdges;

   /**
    * Later changes to the caller's edge collection do not reach this graph, but changes to the
    * vertex map do.
    */
   public TransactionGraph(Map<String, ContainerVertex> containerVertices, Collection<ContainerEdge> containerEdges, Collection<TransactionVertex> transactionVertices) {
      this.containerVertices = containerVertices;
      this.containerEdges = new ArrayList<>(containerEdges);
   }

   /**
    * Returns the map's values view, not a copy.
    */
   public Collection<ContainerVertex> getContainerVertices() {
      return containerVertices.values();
   }

   public List<ContainerEdge> getContainerEdges() {
      return containerEdges;
   }

   public ContainerVertex getContainerVertex(String containerVertexId) {
      return containerVertices.get(containerVertexId);
   }

   @Override
   public String toString() {
      return "TransactionGraph{" +
              "containerVertices=" + containerVertices +
              ", containerEdges=" + containerEdges +
              '}';
   }
}
