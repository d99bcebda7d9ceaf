/*
 * Input stream filter that counts the bytes actually consumed by reads and skips, until resetCount
 * sets the tally back to zero.
 */
package com.torrenex.agent.base.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class CountingInputStream extends FilterInputStream
{
   private long count = 0;

   public CountingInputStream(InputStream in)
   {
      super(in);
   }


   @Override
   public int read() throws IOException
   {
      int result = in.read();
      // -1 means end of stream, so it adds nothing to the count.
      if (result > -1)
         count++;
      return result;
   }

   @Override
   public int read(@NotNull byte[] b, int off, int len) throws IOException
   {
      int result = in.read(b, off, len);
      // Only positive results count. Both 0 and -1 leave the count unchanged.
      if (result > 0)
         count += result;
      return result;
   }

   @Override
   public long skip(long dontCare) throws IOException
   {
      // Skipped bytes count as consumed. FilterInputStream.skip returns the number actually
      // skipped, which can be fewer than requested.
      long result = super.skip(dontCare);
      count += result;
      return result;
   }

   public long getCount()
   {
      return count;
   }

   public void resetCount()
   {
      count = 0;
   }
}
