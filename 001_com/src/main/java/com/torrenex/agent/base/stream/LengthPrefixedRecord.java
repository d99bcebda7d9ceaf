/*
 * Base for write-only records framed by length: the subclass writes its content into a memory
 * buffer, and the record is emitted as a 4-byte length followed by those bytes.
 */
package com.torrenex.agent.base.stream;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class LengthPrefixedRecord implements Streamable
{
   protected abstract void writeContent(DataOutput out) throws IOException;

   public void read(ExtendedDataInput in, int version) throws IOException
   {
      // Records of this type can only be written, never read.
      throw new UnsupportedOperationException();
   }

   public void write(ExtendedDataOutput out, int version) throws IOException
   {
      ExposedByteArrayOutputStream os = new ExposedByteArrayOutputStream();
      writeContent(new DataOutputStream(os));
      out.writeInt(os.size());
      // Writes only the first size() bytes, because the exposed buffer is usually larger than its
      // content. Using it directly avoids the copy made by toByteArray.
      out.write(os.getBuffer(), 0, os.size());
   }
}
