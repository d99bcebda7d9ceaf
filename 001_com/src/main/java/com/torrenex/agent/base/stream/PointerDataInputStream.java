/*
 * Data input stream that reads pointers as 4- or 8-byte integers and reads strings framed by a
 * length. It is the reading side of the format produced by PointerDataOutputStream.
 */
package com.torrenex.agent.base.stream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public class PointerDataInputStream extends DataInputStream implements ExtendedDataInput
{
   /**
    * Stays 0 when the one-argument constructor is used, and then readPointer throws until
    * setPointerSize is called with 4 or 8.
    */
   private int pointerSize;

   public PointerDataInputStream(InputStream in)
   {
      super(in);
   }

   public PointerDataInputStream(InputStream in, int pointerSize)
   {
      super(in);
      this.pointerSize = pointerSize;
   }

   public void setPointerSize(int pointerSize)
   {
      this.pointerSize = pointerSize;
   }

   /**
    * {@inheritDoc}
    */
   public long readPointerOfSize(int pointerSize) throws IOException
   {
      if (pointerSize == 4)
      {
         // readInt is sign-extended, so 0xFFFFFFFF reads back as -1L rather than 4294967295.
         return (long)readInt();
      }
      else if (pointerSize == 8)
      {
         return readLong();
      }
      throw new IOException("unsupported pointer size");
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
   public @Nullable String readString() throws IOException
   {
      return readString(this);
   }

   /**
    * {@inheritDoc}
    */
   public long readPointer() throws IOException
   {
      return readPointerOfSize(pointerSize);
   }

   /**
    * Reads a string from a data stream.
    *
    * @param in
    *           the data stream
    * @return the string (can be <code>null</code>)
    * @throws IOException
    *            in case of a stream error
    */
   public static String readString(DataInput in) throws IOException
   {
      int length = in.readInt();
      // A length of -1 is the marker for a null string. Any other negative length is corrupt
      // input.
      if (length == -1)
      {
         return null;
      }
      if (length < 0)
      {
         throw new IOException("invalid string length " + length);
      }
      // Strings up to 8192 bytes are read into one exactly sized array.
      if (length <= READ_CHUNK_SIZE)
      {
         byte[] bytes = new byte[length];
         in.readFully(bytes);
         return new String(bytes, "UTF-8");
      }
      // Longer strings are read in 8192-byte chunks, so the memory grows only as bytes really
      // arrive instead of trusting the stated length up front. For example, a length of 20000
      // reads 8192, 8192 and then 3616 bytes.
      ExposedByteArrayOutputStream os = new ExposedByteArrayOutputStream();
      byte[] chunk = new byte[READ_CHUNK_SIZE];
      int remaining = length;
      while (remaining > 0)
      {
         int n = Math.min(remaining, chunk.length);
         in.readFully(chunk, 0, n);
         os.write(chunk, 0, n);
         remaining -= n;
      }
      return new String(os.getBuffer(), 0, os.size(), "UTF-8");
   }

   private static final int READ_CHUNK_SIZE = 8192;
}
