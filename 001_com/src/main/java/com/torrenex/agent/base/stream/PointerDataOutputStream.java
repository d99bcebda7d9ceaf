/*
 * Data output stream that writes pointers as 4- or 8-byte integers and writes strings framed by a
 * length. It matches what PointerDataInputStream reads.
 */
package com.torrenex.agent.base.stream;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

public class PointerDataOutputStream extends DataOutputStream implements ExtendedDataOutput
{
   /**
    * Stays 0 with the one-argument constructor, and then writePointer throws until a size is set.
    */
   private int pointerSize;

   public PointerDataOutputStream(OutputStream out)
   {
      super(out);
   }

   public PointerDataOutputStream(OutputStream out, int pointerSize)
   {
      this(out);
      this.pointerSize = pointerSize;
   }

   public void setPointerSize(int pointerSize)
   {
      this.pointerSize = pointerSize;
   }

   /**
    * {@inheritDoc}
    */
   public int getPointerSize()
   {
      return pointerSize;
   }

   /**
    * {@inheritDoc}
    */
   public void writePointer(long pointer) throws IOException
   {
      if (pointerSize == 4)
      {
         // The cast keeps only the low 32 bits, so pointers above 4 GB are truncated in 4-byte
         // mode.
         writeInt((int)pointer);
      }
      else if (pointerSize == 8)
      {
         writeLong(pointer);
      }
      else
      {
         throw new IOException("unsupported pointer size");
      }
   }

   /**
    * {@inheritDoc}
    */
   public void writeString(@Nullable String str) throws IOException
   {
      writeString(this, str);
   }

   /**
    * Writes a 4-byte count of UTF-8 bytes, not characters, followed by the bytes. For example, "é"
    * writes length 2. null writes -1 and no bytes, while "" writes 0, so the reader can tell them
    * apart.
    */
   public static void writeString(DataOutput out, @Nullable String str) throws IOException
   {
      if (str == null)
      {
         out.writeInt(-1);
      }
      else
      {
         byte[] bytes = str.getBytes("UTF-8");
         out.writeInt(bytes.length);
         out.write(bytes);
      }
   }
}
