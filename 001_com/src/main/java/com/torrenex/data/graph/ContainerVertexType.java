/*
 * Vertex kinds, each tied to the single character that starts a ContainerVertex id. A static map
 * built from values() turns a character back into its type, and getByPrefix returns null for an
 * unknown character.
 */
package com.torrenex.data.graph;

import java.util.HashMap;
import java.util.Map;

public enum ContainerVertexType {
   VM('v'),
   WORLD('w'),
   PROBE('p'),
   GROUP('g')
   ;

   private final char prefix;

   private static Map<Character, ContainerVertexType> prefixLookup = new HashMap<>();

   static {
      for (ContainerVertexType containerVertexType : values()) {
         prefixLookup.put(containerVertexType.getPrefix(), containerVertexType);
      }
   }

   private ContainerVertexType(char prefix) {
      this.prefix = prefix;
   }

   /**
    * False only for PROBE.
    */
   public boolean hasContained() {
      return this != PROBE;
   }

   public char getPrefix() {
      return prefix;
   }

   /**
    * These are the two types whose id suffix is a base-36 number.
    */
   public boolean containsVms() {
      return this == GROUP || this == VM;
   }

   public static ContainerVertexType getByPrefix(char prefix) {
      return prefixLookup.get(prefix);
   }
}
