/*
 * Applies a transaction policy's slow, very-slow and overdue limits to durations. Each limit is
 * either milliseconds, compared against a nanosecond duration after multiplying by 1,000,000, or a
 * percentage of the method's offset. getDuration supplies that offset only when at least one limit
 * is percent-based, and otherwise returns -1 so percent checks never match. classify and isOverdue
 * test one given duration, while getSamplingThreshold returns 0 to sample now or else the smallest
 * absolute duration at which a limit applying to the policy's sampling threshold would be
 * exceeded.
 */
package com.torrenex.agent.sampling2;

import com.torrenex.agent.config.transactions.DurationType;
import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.SamplingThreshold;
import com.torrenex.agent.config.transactions.WebTransactionPolicy;
import com.torrenex.agent.sampling.SampleSource;

public class PolicyEvaluator
{
    /**
     * The policy to be applied.
     */
    private Policy policy;

    private boolean web;

    /**
     * True when any positive limit is expressed as a percentage; it decides whether the method
     * offset is looked up at all.
     */
    private boolean percentBased;

    public PolicyEvaluator(Policy policy)
    {
        this.policy = policy;
        web = policy instanceof WebTransactionPolicy;
        percentBased = 
                policy.getSlowValue     () > 0 && policy.getSlowDurationType     () == DurationType.PERCENT ||
                policy.getVerySlowValue () > 0 && policy.getVerySlowDurationType () == DurationType.PERCENT ||
                policy.getOverdueValue  () > 0 && policy.getOverdueDurationType  () == DurationType.PERCENT;
    }

    public boolean isOverdue(long offset, SampleSource method)
    {
        boolean result = false;
        // A limit of 0 or less disables the overdue check, so the result stays false.
        if (policy.getOverdueValue() > 0)
            result = exceeds(offset, getDuration(method), policy.getOverdueDurationType(), policy.getOverdueValue());
        return result;
    }

    public PolicyEventType classify(String exceptionName, long duration, SampleSource method)
    {
        // An exception outranks slowness, and very slow is tested before slow, so a duration past
        // both limits is reported as VERY_SLOW; null means none of them applies.
        long parentDuration = getDuration(method);
        
        if (exceptionName != null)
        {
            return PolicyEventType.ERROR;
        }
        else if (exceeds(duration, parentDuration, policy.getVerySlowDurationType(), policy.getVerySlowValue()))
        {
            return PolicyEventType.VERY_SLOW;
        }
        else if (exceeds(duration, parentDuration, policy.getSlowDurationType(), policy.getSlowValue()))
        {
            return PolicyEventType.SLOW;
        }
        return null;
    }
    
    private static boolean exceeds(long duration, long parentDuration, DurationType durationType, long perfValue)
    {
        if (perfValue > 0)
        {
            if (durationType == DurationType.MILLIS)
            {
                // Milliseconds are scaled to nanoseconds: a limit of 500 means 500,000,000.
                if (duration >= perfValue * 1000 * 1000)
                    return true;
            }
            else if (parentDuration > 0)
            {
                // Integer percentage, truncated: a duration of 30 against a parent of 200 gives
                // 15, which meets a limit of 10. A parent of 0 or -1 never matches.
                if (duration * 100 / parentDuration >= perfValue)
                    return true;
            }
        }
        return false;
    }

    private long getDuration(SampleSource method)
    {
        return percentBased ? method.getOffset() : -1;
    }

    public Policy getPolicy()
    {
        return policy;
    }

    /**
     * Methods to be sampled now (a pending sample, or the policy's sample frequency) get 0. Others
     * get the computed threshold, where -1 means none applies.
     */
    public long getSamplingThreshold(SampleSource method)
    {
        long result;
        // A method due for sampling gets 0 so that it is sampled regardless of duration.
        if (method.shouldSample(policy))
        {
            result = 0;
        }
        else
        { 
            result = computeThreshold(method);
        }
        return result;
    }
    
    private long computeThreshold(SampleSource method)
    {
        long threshold;
        // NONE skips all limits and yields -1.
        SamplingThreshold samplingThreshold = policy.getSamplingThreshold();
        if (samplingThreshold != SamplingThreshold.NONE)
        {
            // The threshold starts at Long.MAX_VALUE and only ever takes the smaller of itself and
            // each limit.
            threshold = Long.MAX_VALUE;
            // -2 means the offset has not been fetched yet, which differs from getDuration's -1,
            // so getDuration runs at most once per call.
            long duration = -2;
            // The slow limit counts only when the sampling threshold is SLOW.
            if (samplingThreshold == SamplingThreshold.SLOW)
            {
                long value = policy.getSlowValue();
                if (value > 0)
                {
                    if (policy.getSlowDurationType() == DurationType.MILLIS)
                    {
                        threshold = value * 1000 * 1000;
                    }
                    else
                    {
                        duration = getDuration(method);
                        if (duration > 0)
                        {
                            // With an offset of 1,000,000,000 and a limit of 20 percent the
                            // threshold is 200,000,000.
                            threshold = duration * value / 100;
                        }
                    }
                }
            }
        
            // The very-slow limit counts for SLOW and for VERY_SLOW; any value other than NONE,
            // SLOW and VERY_SLOW considers only the overdue limit.
            if (samplingThreshold == SamplingThreshold.SLOW || samplingThreshold == SamplingThreshold.VERY_SLOW)
            {
                long threshold2 = Long.MAX_VALUE;
                long value = policy.getVerySlowValue();
                if (value > 0)
                {
                    if (policy.getVerySlowDurationType() == DurationType.MILLIS)
                    {
                        threshold2 = value * 1000 * 1000;
                    }
                    else
                    {
                        if (duration == -2)
                            duration = getDuration(method);
                        if (duration > 0)
                        {
                            threshold2 = duration * value / 100;
                        }
                    }
                }
                // Example: a slow limit of 200 ms gives 200,000,000, and a very-slow limit of 10
                // percent of a 1,000,000,000 offset gives 100,000,000, which is smaller and wins.
                if (threshold2 < threshold)
                    threshold = threshold2;
            }
    	
            // The overdue limit is considered for every threshold value other than NONE.
            long threshold2 = Long.MAX_VALUE;
            long value = policy.getOverdueValue();
            if (value > 0)
            {
                if (policy.getOverdueDurationType() == DurationType.MILLIS)
                {
                    threshold2 = value * 1000 * 1000;
                }
                else
                {
                    if (duration == -2)
                        duration = getDuration(method);
                    if (duration > 0)
                    {
                        threshold2 = duration * value / 100;
                    }
                }
            }	
            if (threshold2 < threshold)
                threshold = threshold2;
    
            // No limit produced a value, so -1 is returned to mean no threshold applies.
            if (threshold == Long.MAX_VALUE)
            {
                threshold = -1;
            }
        }
        else
        {
            threshold = -1;
        }
        return threshold;
    }

    public boolean isWeb()
    {
        return web;
    }
}
