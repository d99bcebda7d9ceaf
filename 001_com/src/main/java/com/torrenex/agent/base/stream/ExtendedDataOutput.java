package com.torrenex.agent.base.stream;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * DataOutput extended with methods to write potentially 64-bit pointers.
 */
public interface ExtendedDataOutput extends DataOutput
{
   /**
    * Writes a pointer so that it is compatible with ExtendedDataInput.readPointer().
    *
    * @param pointer the pointer
    * @throws IOException
    * in case of a stream error
    */
   void writePointer(long pointer) throws IOException;

   /**
    * Writes a string to a data stream. Compatible with ExtendedDataInput.readString().
    *
    * @param str the string (can be <code>null</code>)
    * @throws IOException in case of a stream error
    */
   void writeString(@Nullable String str) throws IOException;

   /**
    * Returns the pointer size used in this output stream.
    *
    * @return the pointer size (4 or 8)
    */
   int getPointerSize();
}
