package com.torrenex.agent.base.complexity;

import com.torrenex.agent.base.ScriptContextStore;
import com.torrenex.agent.base.ScriptSplitHooks;
import com.torrenex.agent.base.api.probe.ValueAggregator;
import com.torrenex.agent.base.callback.LongCallback;
import com.torrenex.agent.base.util.collections.primitive.MapBuilder;
import com.torrenex.agent.base.util.collections.primitive.EntryIterator;
import com.torrenex.agent.base.util.collections.primitive.IdNameHashMap;
import com.torrenex.agent.base.util.collections.primitive.IdNameMap;
import com.torrenex.agent.base.util.collections.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

/**
 * Per-method recording state: runs the size script for each call and keeps total time per distinct
 * input value.
 */
class ComplexityConfiguration {
    /**
     * System properties read once at class load; each one tunes the limits below.
     */
    private static final boolean debugEnabled = Boolean.getBoolean("zendeno.debugComplexity");
    private static final int maxRecordingSize = Integer.getInteger("zendeno.maxComplexityRecording", 100000);
    private static final int maxDataPoints = Integer.getInteger("zendeno.maxComplexityDataPoints", 750);
    private static final int bucketCount = Integer.getInteger("zendeno.complexityBuckets", 500);
    /**
     * Fallback handed to the script lookup; it returns -1, meaning "no input", so calls are not
     * sampled.
     */
    private static final LongCallback noOpHook = new LongCallback() {
        @Override
        public long handle(ValueAggregator valueAggregator, Class clazz, Object self, Object a1, Object a2, Object a3, Object a4, Object a5)
                throws Exception {
            return -1;
        }

        @Override
        public long handle(ValueAggregator valueAggregator, Class clazz, Object self, Object[] args) throws Exception {
            return -1;
        }
    };
    private final String scriptName;
    private final String className;
    private final String methodName;
    private final String signature;
    /**
     * One hook per class loader, because the script has to be resolved against the loader of the
     * monitored class.
     */
    private final Map<ClassLoader, LongCallback> loaderHooks = new MapBuilder().initialCapacity(16).threadSafe().build();
    @GuardedBy("inputToData")
    private final IdNameMap<Accumulator> samples = new IdNameHashMap<Accumulator>();
    
    public ComplexityConfiguration(String scriptName, String className, String methodName, String signature) {
        this.scriptName = scriptName;
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }
    
    public String getClassName() {
        return className;
    }
    
    public String getMethodName() {
        return methodName;
    }
    
    public String getSignature() {
        return signature;
    }
    
    /**
     * Returns the input value computed by the script, or -1 when no script is found or it throws.
     */
    public long invoke(Class clazz, Object thiz, Object[] args) {
        LongCallback scriptObject = ScriptSplitHooks.lookupScript(
            clazz,
            loaderHooks,
            scriptName,
            noOpHook);
        if (scriptObject != null) {
            try {
                return scriptObject.handle(
                    ScriptContextStore.getInstance(),
                    clazz,
                    thiz,
                    args);
            } catch (Throwable e) {
                if (debugEnabled) {
                    e.printStackTrace();
                }
                return -1;
            }
        } else {
            return -1;
        }
    }
    
    public long invoke(Class clazz, Object thiz, Object a1, Object a2, Object a3, Object a4, Object a5) {
        LongCallback scriptObject = ScriptSplitHooks.lookupScript(
            clazz,
            loaderHooks,
            scriptName,
            noOpHook);
        if (scriptObject != null) {
            try {
                return scriptObject.handle(
                    ScriptContextStore.getInstance(),
                    clazz,
                    thiz,
                    a1,
                    a2,
                    a3,
                    a4,
                    a5);
            } catch (Throwable e) {
                if (debugEnabled) {
                    e.printStackTrace();
                }
                return -1;
            }
        } else {
            return -1;
        }
    }
    
    /**
     * Inputs seen before always accumulate; new inputs stop being added once the map has grown
     * beyond maxRecordingSize, which bounds memory.
     */
    public void addSample(long input, long time) {
        synchronized (samples) {
            Accumulator accumulator = samples.get(input);
            if (accumulator != null) {
                accumulator.add(time);
            } else if (samples.size() <= maxRecordingSize) {
                samples.put(input, new Accumulator(time));
            }
        }
    }
    
    public static class Accumulator {
        int count = 1;
        long total;
        
        public Accumulator(long firstInputValue) {
            total = firstInputValue;
        }
        
        public void add(long inputValue) {
            count++;
            total += inputValue;
        }
    }
    
    @Override
    public String toString() {
        return "ComplexityConfiguration{" +
                "scriptName='" +
                scriptName +
                '\'' +
                '}';
    }

    /**
     * Copies and then clears the samples. Up to maxDataPoints distinct inputs are kept one per
     * point; beyond that inputs are grouped into equal-width buckets of at least 2. For example,
     * keys 0 to 10000 with 500 buckets give width 20 and 501 slots. On error, whatever was
     * collected so far is returned.
     */
    public ComplexityMethodData snapshot() {
        long bucketSize = 1;
        List<DataPoint> dataPoints = new ArrayList<DataPoint>();
        try {
            synchronized (samples) {
                if (samples.size() <= maxDataPoints) {
                    EntryIterator<Accumulator> iterator = samples.entries();
                    while (iterator.hasNext()) {
                        iterator.next();
                        dataPoints.add(new DataPoint(iterator.key(), iterator.value()));
                    }
                } else {
                    long smallestKey = Long.MAX_VALUE;
                    long largestKey = Long.MIN_VALUE;
                    LongIterator keyIterator = samples.keys().iterator();
                    while (keyIterator.hasNext()) {
                        long key = keyIterator.next();
                        smallestKey = Math.min(smallestKey, key);
                        largestKey = Math.max(largestKey, key);
                    }
                    long diff = largestKey - smallestKey;
                    bucketSize = Math.round((double) diff / bucketCount);
                    // Rounding may give 0 or 1 for narrow ranges; a width of at least 2 keeps the
                    // bucket count below the number of keys.
                    if (bucketSize < 2) {
                        bucketSize = 2;
                    }
                    // One more slot than diff / bucketSize, so the largest key gets a slot of its
                    // own.
                    int size = (int) ((diff / bucketSize) + 1);
                    DataPoint[] buckets = new DataPoint[size];
                    EntryIterator<Accumulator> iterator = samples.entries();
                    while (iterator.hasNext()) {
                        iterator.next();
                        int index = (int) ((iterator.key() - smallestKey) / bucketSize);
                        if (buckets[index] == null) {
                            buckets[index] = new DataPoint(smallestKey + index * bucketSize);
                        }
                        buckets[index].accumulate(iterator.value());
                    }
                    for (DataPoint bucket : buckets) {
                        if (bucket != null) {
                            dataPoints.add(bucket);
                        }
                    }
                }
                samples.clear();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new ComplexityMethodData(className, methodName, signature, bucketSize, dataPoints);
    }
}
