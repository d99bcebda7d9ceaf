/*
 * A directed, aggregated link between two container vertices, identified by their id strings.
 * Equality and hashing use only the start and end nodes, so a set or map finds an edge for the
 * same node pair, and addValues folds the new count and time into it. Both node ids must be set
 * through init before equals or hashCode is called.
 */
package com.torrenex.data.graph;

import com.torrenex.server.ComponentMarker;

import java.io.Serializable;

@ComponentMarker
public class ContainerEdge implements Serializable {

   /**
    * Direction matters: an edge from a to b is not equal to an edge from b to a.
    */
   public String startNode;
   public String endNode;
   public long count;
   public long time;

   public ContainerEdge init(String startNode, String endNode) {
      this.startNode = startNode;
      this.endNode = endNode;
      return this;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ContainerEdge edge = (ContainerEdge) o;

      if (!endNode.equals(edge.endNode)) return false;
      return startNode.equals(edge.startNode);

   }

   @Override
   public int hashCode() {
      int result = startNode.hashCode();
      result = 31 * result + endNode.hashCode();
      return result;
   }

   /**
    * Accumulates rather than replaces: adding (3, 40) to an edge holding (2, 10) leaves count 5
    * and time 50.
    */
   public void addValues(long count, long time) {
      this.count += count;
      this.time += time;
   }

   @Override
   public String toString() {
      return "Edge{" +
              "startNode='" + startNode + '\'' +
              ", endNode='" + endNode + '\'' +
              ", count=" + count +
              ", time=" + time +
              '}';
   }
}
