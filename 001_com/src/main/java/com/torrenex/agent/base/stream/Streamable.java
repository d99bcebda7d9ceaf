/*
 * Contract for objects that write and read themselves on extended data streams, given a format
 * version.
 */
package com.torrenex.agent.base.stream;

import java.io.IOException;

public interface Streamable
{
   public void read(ExtendedDataInput in, int version) throws IOException;
   public void write(ExtendedDataOutput out, int version) throws IOException;
}
