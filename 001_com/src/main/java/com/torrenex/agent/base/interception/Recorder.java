/*
 * Metadata-aware recorder that takes a context and an int array of indices.
 */
package com.torrenex.agent.base.interception;

public interface Recorder extends MetaDataAware {

    void record(BaseContext context, int[] indices);
}
