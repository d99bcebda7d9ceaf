package com.torrenex.agent.base.stream;

import java.io.DataInput;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Pointer reads depend on a pointer size of 4 or 8; readString returns null for a length of -1.
 */
public interface ExtendedDataInput extends DataInput
{
   /**
    * Reads a pointer as written by ExtendedDataOutput.writePointer.
    *
    * @return the read pointer
    * @throws IOException in case of a stream error
    */
   long readPointer() throws IOException;

   /**
    * Reads a pointer of the given size.
    *
    * @param pointerSize 4 or 8
    * @return the read pointer
    * @throws IOException in case of an error or an invalid pointer size.
    */
   long readPointerOfSize(int pointerSize) throws IOException;

   /**
    * Returns the pointer size, as specified in a call to setPointerSize().
    *
    * @return the pointer size
    */
   int getPointerSize();

   /**
    * Reads a string as written by ExtendedDataOutput.writeString.
    *
    * @return the string (can be null)
    * @throws IOException in case of a stream error
    */
   @Nullable
   String readString() throws IOException;
}
