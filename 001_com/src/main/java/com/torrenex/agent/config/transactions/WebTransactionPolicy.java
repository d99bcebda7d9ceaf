/*
 * Adds web-specific settings to a transaction policy: integer error status codes that are ignored,
 * and the percentage of requests picked for end-user monitoring. Both are serialized after the
 * superclass fields. The percentage drives a counter-based sampling decision, not a random one.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.sampling.IdentifiedSampler;
import com.torrenex.agent.sampling.SampleSource;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class WebTransactionPolicy extends Policy
{
    /**
     * A LinkedHashSet keeps the codes in insertion order, so write emits them in a stable order,
     * and a repeated code is kept only once.
     */
    private Set<Integer> ignoredErrorStatusCodes = new LinkedHashSet<Integer>();
    private int endUserMonitoringPercentage = 20;

    @Override
    public void read(ProtocolContext context, DataInputStream dis) throws IOException
    {
        super.read(context, dis);
        // Layout after the superclass fields is a count, then that many codes, then the
        // percentage, matching write exactly.
        int count = dis.readInt();
        for (int i = 0; i < count; i++)
        {
            ignoredErrorStatusCodes.add(dis.readInt());
        }
        endUserMonitoringPercentage = dis.readInt();
    }

    @Override
    public void write(ProtocolContext context, DataOutputStream dos) throws IOException
    {
        super.write(context, dos);
        dos.writeInt(ignoredErrorStatusCodes.size());
        for (Integer ignores : ignoredErrorStatusCodes)
        {
            dos.writeInt(ignores);
        }
        dos.writeInt(endUserMonitoringPercentage);
    }

    @BeanAccessor
    public int getEndUserMonitoringPercentage()
    {
        return endUserMonitoringPercentage;
    }

    @BeanAccessor
    public void setEndUserMonitoringPercentage(int endUserMonitoringPercentage)
    {
        int oldEndUserMonitoringPercentage = this.endUserMonitoringPercentage;
        this.endUserMonitoringPercentage = endUserMonitoringPercentage;
        fireBeanChanged(oldEndUserMonitoringPercentage, endUserMonitoringPercentage);
    }

    @BeanAccessor
    public Set<Integer> getIgnoredErrorStatusCodes()
    {
        return ignoredErrorStatusCodes;
    }

    @BeanAccessor
    public void setIgnoredErrorStatusCodes(Set<Integer> ignoredErrorStatusCodes)
    {
        Set<Integer> oldIgnoredErrorStatusCodes = this.ignoredErrorStatusCodes;
        this.ignoredErrorStatusCodes = ignoredErrorStatusCodes;
        fireBeanChanged(oldIgnoredErrorStatusCodes, ignoredErrorStatusCodes);
    }

    @Override
    public boolean isEndUserSampling(SampleSource sampler)
    {
        if (endUserMonitoringPercentage != 0 && sampler instanceof IdentifiedSampler)
        {
            IdentifiedSampler idSampler = (IdentifiedSampler) sampler;
            // 100 samples every call without touching the sequence; 0, or a sampler that is not an
            // IdentifiedSampler, never samples.
            if (endUserMonitoringPercentage == 100)
            {
                return true;
            }
            else
            {
                // Sample whenever the accumulated percentage crosses a multiple of 100
                long sequence = idSampler.sequence;
                // Advances the sampler's own sequence by the percentage and samples when the
                // sequence passes a multiple of 100. With 20, the steps 0→20, 20→40, 40→60 and
                // 60→80 give false and 80→100 gives true, so one call in five is sampled; with 30,
                // the step 90→120 samples.
                long newValue = idSampler.sequence += endUserMonitoringPercentage;
                long oldPercent = sequence / 100;
                long newPercent = newValue / 100;
                return oldPercent < newPercent;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    protected String getTransactionTypeSpecificUsedError(Object error)
    {
        if (error instanceof Integer)
        {
            // An Integer found in the ignored set yields null, and any other error yields its
            // string form: with {404} ignored, 404 gives null and 500 gives "500".
            return ignoredErrorStatusCodes.contains(error) ? null : error.toString();
        }
        else
        {
            return error.toString();
        }
    }
}
