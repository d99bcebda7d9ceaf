package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.event.DurationEvent;
import com.torrenex.agent.base.event.ProbeEvent;
import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.flags.ObjectResolver;
import com.torrenex.agent.base.interception2.AbstractRecorder;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.CounterStack;
import com.torrenex.agent.base.util.collections.primitive.ByteList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Contains the runtime state of a probe node. The node has one or more sums, one for each of the {@link ProbeDescriptor}'s labels,
 * and each sum holds the additional sums defined by the {@link ProbeDescriptor}'s meta entries.
 */
public class ControlObject implements NodeView {
    /**
     * Marks that no state has been sampled yet, so the first call to sample always records the
     * current state, since no real state equals Integer.MIN_VALUE.
     */
    private static final int UNSET = Integer.MIN_VALUE;
    /**
     * The descriptor that was recorded when probe was entered
     */
    private Object descriptor;
    private long startTime;
    /**
     * The time that was recorded when probe was exited
     */
    private long endTime;
    /**
     * Times at which the state changed, in units of 10 ns; entry i pairs with entry i of
     * stateSequence. Both are created lazily by their getters.
     */
    private CounterStack stateTimes;
    private ByteList stateSequence;
    /**
     * Array of {@link Sums} instances, one for each of the {@link ProbeDescriptor}'s labels.
     */
    private Sums[] sums;
    /**
     * Starts true so a new object is written at least once; write clears it and every mutation
     * sets it again. It is transient and is not part of the stream.
     */
    private transient boolean changed = true;
    /**
     * The current state. On sampling it is queued into the state sequence together with the sampling time if it differs from the last sampled state.
     * <p/>
     * Unlike the last sampled state it is written to the binary stream.
     */
    private volatile int currentState = 3;
    /**
     * Holds the last record state we inserted in the internal state queue in the control object.
     */
    private transient int lastSampledState = UNSET;
    private int controlId;

    /**
     * Additional data, one value per attribute of the {@link ProbeDescriptor}
     */
    private Object[] additionalData;

    public ControlObject() {
    }

    /**
     * Creates a control without a descriptor.
     *
     * @param controlId  the control id
     * @param descriptor the probe descriptor, defining labels and additional data entries
     */
    public ControlObject(int controlId, ProbeDescriptor descriptor) {
        this.controlId = controlId;
        if (descriptor != null) {
            // At least one Sums is allocated even when the descriptor has no labels, so index 0 is
            // always valid for addSample.
            allocateSums(Math.max(descriptor.getLabels().length, 1), descriptor.getMeta().getEntries().size());
        } else {
            sums = new Sums[1];
            // Without a descriptor there are no meta entries, so the single Sums carries no
            // additional sums.
            sums[0] = new Sums((long[]) null);
        }
    }

    public ControlObject(int controlId, ProbeDescriptor desc, AbstractRecorder object, String actual) {
        this(controlId, desc);
        this.descriptor = object.resolveValue(actual);
    }

    /**
     * Creates a control object with a descriptor.
     *
     * @param nextControlId The control object id
     * @param descriptor    The descriptor
     * @param size          number of sums
     * @param size1         number of additional sums in each sum
     */
    public ControlObject(int nextControlId, Object descriptor, int size, int size1) {
        this.controlId = nextControlId;
        this.descriptor = descriptor;
        allocateSums(size, size1);
    }

    /**
     * Each Sums gets its own array; with zero entries the array stays null, and getAdditionalSum
     * then returns 0 for any index.
     */
    private void allocateSums(int size, int entries) {
        sums = new Sums[size];
        for (int i = 0; i < sums.length; i++) {
            sums[i] = new Sums(entries > 0 ? new long[entries] : null);
        }
    }

    /**
     * Updates the control object start time and descriptor
     *
     * @param unit the duration event
     */
    public synchronized void applyStart(DurationEvent unit) {
        if (unit != null) {
            this.descriptor = unit.getDescriptor();
            startTime = unit.getStartTime();
        }
    }

    /**
     * Updates the control object end time and marks it as closing
     *
     * @param unit the duration event
     */
    public synchronized void applyEnd(DurationEvent unit) {
        if (unit != null) {
            // The event's start time is taken as the end time of this control, so hasEndTime is
            // true only when that time is positive.
            endTime = unit.getStartTime();
        }
        // State 2 is the closing state; changed is set so the end is written even if no sample
        // follows.
        currentState = 2;
        changed = true;
    }

    public void setState(int state) {
        this.currentState = state;
    }

    /**
     * idx selects the label's Sums and must be in range. The state becomes the event type on the
     * last sample and falls back to 3 otherwise.
     */
    public synchronized void addSample(DurationEvent unit, int idx, int stateDelta, boolean last) {
        if (sums != null) {
            sums[idx].addSample(unit, stateDelta);
            changed = true;
            if (last) {
                this.currentState = unit.getType();
            } else {
                this.currentState = 3;
            }
        }
    }

    /**
     * The record type must be at least 10 and lower than 10 plus the number of sums, or the array
     * index fails. For example, type 11 goes to sums[1].
     */
    public synchronized void addRecord(ProbeEvent record) {
        // custom event types start at 10
        sums[record.getType() - 10].addRecord(record);
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Sums getSum(int idx) {
        return sums[idx];
    }

    public int getControlId() {
        return controlId;
    }

    public Descriptor getNamedDescriptor() {
        return descriptor instanceof Descriptor ? (Descriptor) descriptor : null;
    }

    /**
     * Field order here must match read exactly: version, id, descriptor id (0 when there is none),
     * times, type, attributes, state, sums, state pairs.
     */
    public void write(DataOutput out, ProbeDescriptor descriptor, Cache<Descriptor> currentRootNode, boolean compressOverlap) throws IOException {
        out.writeInt(getVersion());
        out.writeInt(controlId);
        Descriptor n2 = getNamedDescriptor();
        out.writeInt(n2 == null ? 0 : n2.getIndex());
        if (currentRootNode != null && n2 != null) {
            currentRootNode.put(n2.getIndex(), n2);
        }
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeInt(type);
        BaseProbeEvent.writeArguments(out, descriptor == null ? null : descriptor.getAttributes(), additionalData);

        out.writeInt(currentState);
        // Sums and the state pairs are written under the lock so that sample cannot add a time
        // without its state between the size and the loop.
        synchronized (this) {
            if (sums != null) {
                out.writeInt(sums.length);
                for (Sums sum : sums) {
                    sum.write(out);
                }
            } else {
                out.writeInt(0);
            }
            int stateSize = getStateTimes() == null ? 0 : getStateTimes().size();
            out.writeInt(stateSize);
            for (int i = 0; i < stateSize; i++) {
                out.writeByte(getStateSequence().get(i));
                out.writeInt(getStateTimes().get(i));
            }
            // With compressOverlap the state pairs already written are dropped, so the next write
            // carries only the changes made since this one.
            if (compressOverlap) {
                if (getStateTimes() != null) {
                    getStateTimes().clear();
                    getStateSequence().clear();
                }
            }
            changed = false;
        }
    }

    public void setVersion(int version) {
        //no-op
    }

    public int getVersion() {
        return 0;
    }

    /**
     * The fields are read in the same order as write produced them; the state lists are appended
     * to, not replaced.
     */
    public void read(DataInput in, ObjectResolver objectResolver, NodeHeader nodeHeader, int formatVersion) throws IOException {
        setVersion(in.readInt());
        controlId = in.readInt();
        descriptor = objectResolver.getById(in.readInt());
        startTime = in.readLong();
        endTime = in.readLong();
        type = in.readInt();
        additionalData = BaseProbeEvent.readArguments(in, nodeHeader.getChildCount());

        currentState = in.readInt();
        int size = in.readInt();
        sums = new Sums[size];
        for (int i = 0; i < sums.length; i++) {
            sums[i] = new Sums(in);
        }
        int count = in.readInt();

        getStateSequence().setCapacity(count);
        getStateTimes().setCapacity(count);
        for (int i = 0; i < count; i++) {
            getStateSequence().add(in.readByte());
            getStateTimes().push(in.readInt());
        }
    }

    public void sample(long samplingTimestampNanos, boolean closing) {
        // This check runs without the lock, so a state that changes concurrently may be queued on
        // the next sample instead of this one.
        if (lastSampledState != currentState) {
            synchronized (this) {
                // sampling times are stored in units of 10 ns
                int state = currentState;
                getStateTimes().push((int) (samplingTimestampNanos / 10));
                getStateSequence().add((byte) state);
                lastSampledState = state;
                changed = true;
            }
        }
        // After a close has been sampled, the state reverts to 3, so the next sample records a new
        // transition.
        if (closing) {
            currentState = 3;
        }
    }

    protected ByteList getStateSequence() {
        if (stateSequence == null) {
            stateSequence = new ByteList();
        }
        return stateSequence;
    }

    protected CounterStack getStateTimes() {
        if (stateTimes == null) {
            stateTimes = new CounterStack();
        }
        return stateTimes;
    }

    protected void setStateTimes(CounterStack stateTimes) {
        this.stateTimes = stateTimes;
    }

    protected void setStateSequence(ByteList stateSequence) {
        this.stateSequence = stateSequence;
    }

    /**
     * Per-label accumulators. Serialized as count, duration, cpuTime, then a length-prefixed array
     * of longs, where 0 means none.
     */
    public static class Sums {

        /**
         * Increased by 1 for each added record and by the state delta for each added sample.
         */
        private long count;

        /**
         * The accumulated duration.
         */
        private long duration;

        /**
         * The accumulated throughput of the added events.
         */
        private long cpuTime;

        /**
         * Array of sums defined by {@link ProbeDescriptor}'s meta
         */
        private long[] additionalDataSums;

        private Sums(long[] entries) {
            this.additionalDataSums = entries;
        }

        private Sums(DataInput in) throws IOException {
            count = in.readLong();
            duration = in.readLong();
            cpuTime = in.readLong();
            int additionalIntsLength = in.readInt();
            if (additionalIntsLength > 0) {
                additionalDataSums = new long[additionalIntsLength];
                for (int i = 0; i < additionalIntsLength; i++) {
                    additionalDataSums[i] = in.readLong();
                }
            }
        }

        public long getCount() {
            return count;
        }

        public long getDuration() {
            return duration;
        }

        public long getCpuTime() {
            return cpuTime;
        }

        public long getAdditionalSum(int idx) {
            return additionalDataSums == null || idx > additionalDataSums.length - 1 ? 0 : additionalDataSums[idx];
        }

        /**
         * Adds the Record's duration to the sum and increments the count
         *
         * @param record The record to add
         */
        private void addRecord(ProbeEvent record) {
            count++;
            duration += record.getDuration();
            cpuTime += record.getThroughput();
        }

        /**
         * Adds the sample duration and additional data to the sums, adds stateDelta to count
         *
         * @param sample     The sample to add
         * @param stateDelta the amount to add to count
         */
        private void addSample(DurationEvent sample, int stateDelta) {
            count += stateDelta;
            duration += sample.getDuration();
            cpuTime += sample.getThroughput();
            Object[] sampleData = sample.getAdditionalData();
            // Values are added only when the event has no more entries than there are sums; types
            // other than Integer or Long are skipped.
            if (sampleData != null && additionalDataSums != null && sampleData.length <= additionalDataSums.length) {
                for (int i = 0; i < sampleData.length; i++) {
                    Object o = sampleData[i];
                    if (o instanceof Integer) {
                        additionalDataSums[i] += (Integer) o;
                    } else if (o instanceof Long) {
                        additionalDataSums[i] += (Long) o;
                    }
                }
            }
        }

        private void write(DataOutput out) throws IOException {
            out.writeLong(count);
            out.writeLong(duration);
            out.writeLong(cpuTime);
            if (additionalDataSums != null) {
                out.writeInt(additionalDataSums.length);
                for (long sum : additionalDataSums) {
                    out.writeLong(sum);
                }
            } else {
                out.writeInt(0);
            }
        }

        @Override
        public String toString() {
            return "Sums{" +
                "count=" + count +
                ", duration=" + duration +
                ", additionalDataSums=" + Arrays.toString(additionalDataSums) +
                '}';
        }

        public void reset() {
            count = 0;
            duration = 0;
            cpuTime = 0;
            if (additionalDataSums != null) {
                for (int i = 0; i < additionalDataSums.length; i++) {
                    additionalDataSums[i] = 0;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "ControlObjectInfo{" +
            "descriptor=" + descriptor +
            ", startTime=" + startTime +
            ", endTime=" + endTime +
            ", stateTime=" + getStateTimes() +
            ", state=" + getStateSequence() +
            ", sums=" + Arrays.toString(sums) +
            ", changed=" + changed +
            ", currentState=" + currentState +
            ", lastSampledState=" + lastSampledState +
            ", id=" + controlId +
            ", type=" + type +
            ", additionalData=" + Arrays.toString(additionalData) +
            '}';
    }

    private int type;

    public void setType(int type) {
        this.type = type;
        changed = true;
    }

    public int getType() {
        return type;
    }

    public void setAdditionalData(Object[] additionalData) {
        this.additionalData = additionalData;
        changed = true;
    }

    public void putAdditionalData(int index, Object value, ProbeDescriptor probeDescriptor) {
        if (probeDescriptor != null && probeDescriptor.getAttributes().size() > index) {
            if (additionalData == null) {
                additionalData = new Object[probeDescriptor.getAttributes().size()];
            }
            additionalData[index] = value;
            changed = true;
        }
    }

    public Object[] getAdditionalData() {
        return additionalData;
    }

    /**
     * The recorded descriptor.
     */
    public Object getDescriptor() {
        return descriptor;
    }

    /**
     * This clears runtime state but keeps the sums arrays and their sizes; the descriptor is
     * resolved again from its string form.
     */
    public void reset(AbstractRecorder recorder) {
        if (descriptor != null) {
            descriptor = recorder.resolveValue(descriptor.toString());
        }
        synchronized (this) {
            currentState = 3;
            lastSampledState = UNSET;
            stateSequence = new ByteList();
            stateTimes = new CounterStack();
            if (sums != null) {
                for (Sums sum : sums) {
                    sum.reset();
                }
            }
            changed = true;
        }
    }

    /**
     * @return true if endTime is positive
     */
    public boolean hasEndTime() {
        return endTime > 0;
    }

    @Override
    public ControlObject getNode() {
        return this;
    }

    /**
     * An object whose end was applied (state 2) takes no further samples.
     */
    public boolean isReadOnly() {
        return currentState == 2;
    }
}
