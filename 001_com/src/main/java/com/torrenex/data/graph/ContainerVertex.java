/*
 * A node of the container graph, whose whole identity is its id string. The first character of the
 * id is the ContainerVertexType prefix, and the rest encodes the payload for that type. The init
 * methods build the id, and getVertexType, getVMId and getProbeType decode it again. Equality and
 * hashing use the id alone, while ordering also looks at description and groupId.
 */
package com.torrenex.data.graph;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.util.ClassNames;
import com.torrenex.server.ComponentMarker;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

@ComponentMarker
public class ContainerVertex implements Serializable, Comparable<ContainerVertex> {

   /**
    * Must be non-empty before getVertexType, equals or hashCode is called; the no-arg constructor
    * leaves it null.
    */
   public String id;
   public String description = "";
   public String groupId = "";
   public boolean incomingFromVm = false;
   public boolean outgoingToVm = false;

   public ContainerVertex(String id) {
      this.id = id;
   }

   public ContainerVertex() {
   }

   /**
    * Encodes the number in base 36 after the prefix, so vmId 36 gives "v10".
    */
   public ContainerVertex initVM(long vmId) {
      id = ContainerVertexType.VM.getPrefix() + Long.toString(vmId, 36);
      return this;
   }

   public ContainerVertex initGroup(long number) {
      id = ContainerVertexType.GROUP.getPrefix() + Long.toString(number, 36);
      return this;
   }

   public ContainerVertex initWorld() {
      id = ContainerVertexType.WORLD.getPrefix() + "";
      return this;
   }

   /**
    * Reverses initVM and initGroup by parsing everything after the prefix in base 36, so "v10"
    * gives 36 and "gz" gives 35; all other types give 0.
    */
   public long getVMId() {
      if (getVertexType().containsVms()) {
         return Long.parseLong(id.substring(1), 36);
      } else {
         return 0L;
      }
   }

   /**
    * The id becomes the prefix, then the probe's graph char at index 1, which getProbeType reads
    * back, then the class name, or nothing when it is null.
    */
   public ContainerVertex initPayload(TorrenexProbe probe, String className) {
      id = ContainerVertexType.PROBE.getPrefix() + "" + probe.getGraphChar() + (className == null ? "" : className);
      return this;
   }

   /**
    * Returns null when the first character matches no known prefix.
    */
   public ContainerVertexType getVertexType() {
      return ContainerVertexType.getByPrefix(id.charAt(0));
   }

   public TorrenexProbe getProbeType() {
      if (getVertexType() == ContainerVertexType.PROBE) {
         return TorrenexProbe.getByGraphChar(id.charAt(1));
      } else {
         return null;
      }
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ContainerVertex vertex = (ContainerVertex) o;

      return id.equals(vertex.id);

   }

   @Override
   public int hashCode() {
      return id.hashCode();
   }

   @Override
   public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append(getVertexType());
      final TorrenexProbe probe = getProbeType();
      if (probe != null) {
         builder.append(" ").append(probe);
      }
      if (description != null) {
         builder.append(" ").append(description);
      }
      builder.append(" (id: ").append(id).append(')');
      return builder.toString();
   }

   /**
    * Orders first by the declaration order of the vertex type, so VM, WORLD, PROBE, GROUP. Probe
    * vertices are then compared by probe type and description. VM and group vertices are compared
    * by description, groupId and finally id. Two WORLD vertices compare as 0.
    */
   @Override
   public int compareTo(@NotNull ContainerVertex o) {
      final ContainerVertexType vertexType = getVertexType();
      int result = vertexType.compareTo(o.getVertexType());
      if (result == 0) {
         if (vertexType == ContainerVertexType.PROBE) {
            result = getProbeType().compareTo(o.getProbeType());
            if (result == 0) {
               result = ClassNames.compareNullSafe(description, o.description);
            }
         } else if (vertexType.containsVms()) {
            result = ClassNames.compareNullSafe(description, o.description);
            if (result == 0) {
               result = ClassNames.compareNullSafe(groupId, o.groupId);
               if (result == 0) {
                  result = ClassNames.compareNullSafe(id, o.id);
               }
            }
         }
      }
      return result;
   }
}
