package com.zendeno.mbean;

import javax.management.openmbean.OpenType;

/**
 * Exposes the {@link OpenType} of a value.
 */
public interface OpenTypedValue {
   /**
    * This may be null when no open type is known.
    */
   OpenType<?> getOpenType();

   String getName();
}
