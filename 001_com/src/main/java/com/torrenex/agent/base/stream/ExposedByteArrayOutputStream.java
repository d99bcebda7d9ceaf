package com.torrenex.agent.base.stream;

import java.io.ByteArrayOutputStream;

public class ExposedByteArrayOutputStream extends ByteArrayOutputStream
{
   /**
    * Allows us to avoid doing a copy of this array, which is done by {@link ByteArrayOutputStream#toByteArray()}.
    *
    * @return the internal buffer
    */
   public byte[] getBuffer()
   {
      // The array may be longer than the written data, so only the first size() bytes are valid;
      // it is replaced when the stream grows.
      return buf;
   }
}
