/*
 * Streamable wrapper for a single boolean that is written and read as one byte. The version
 * argument is not used in either direction.
 */
package com.torrenex.agent.base.stream;

import java.io.IOException;

public class BooleanValue implements Streamable
{
   private boolean value;

   public void setValue(boolean value)
   {
      this.value = value;
   }

   public boolean getValue()
   {
      return value;
   }

   public void read(ExtendedDataInput in, int version) throws IOException
   {
      value = in.readBoolean();
   }

   public void write(ExtendedDataOutput out, int version) throws IOException
   {
      out.writeBoolean(value);
   }
}
