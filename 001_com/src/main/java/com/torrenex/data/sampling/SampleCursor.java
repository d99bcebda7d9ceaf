/*
 * Serializable cursor reporting whether sampled data exists and its time.
 */
package com.torrenex.data.sampling;

import java.io.Serializable;

public interface SampleCursor extends Serializable {

   boolean isDataAvailable();

   long getTime();
}
