/*
 * Immutable-by-reference holder that pairs an open MBean CompositeType with its raw values array,
 * so composite data can be passed and serialized together with its type. Serializing it needs
 * every element of values to be serializable as well.
 */
package com.torrenex.agent.base.mbean;

import java.io.Serializable;
import java.util.Arrays;

import javax.management.openmbean.CompositeType;

public class CompositeDataWithType implements Serializable
{
   private CompositeType compositeType;
   private Object[] values;

   public CompositeDataWithType(CompositeType compositeType, Object[] values)
   {
      this.compositeType = compositeType;
      // The array is stored as given, not copied, and getValues returns that same array, so later
      // changes by either side are visible to both.
      this.values = values;
   }

   public CompositeType getCompositeType()
   {
      return compositeType;
   }

   public Object[] getValues()
   {
      return values;
   }

   @Override
   public String toString()
   {
      return "CompositeDataWithType{" +
            "compositeType=" + compositeType +
            ", values=" + Arrays.toString(values) +
            '}';
   }
}
