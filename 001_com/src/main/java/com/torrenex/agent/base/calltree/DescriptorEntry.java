/*
 * Pairs a MetaData descriptor with its MetricHandle, both set at construction, and exposes the
 * descriptor through the MetaDataAware getter.
 */
package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception.MetaDataAware;
import com.torrenex.agent.base.flags.MetricHandle;

/**
 * Contains a single descriptor and its handle.
 */
public class DescriptorEntry implements MetaDataAware
{
    private MetaData descriptor;
    private final MetricHandle handle;

    public DescriptorEntry(MetaData descriptor, MetricHandle handle)
    {
        this.descriptor = descriptor;
        this.handle = handle;
    }

    public MetaData getMetaData()
    {
        return descriptor;
    }

    public MetricHandle getHandle()
    {
        return handle;
    }
}
