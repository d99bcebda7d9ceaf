package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.calltree.StateDefinition;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.interception.MetaDataAware;
import com.torrenex.agent.base.interception2.AbstractRecorder;
import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.stream.ExtendedDataInput;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.Dictionary;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of the probes a ProbeContext drives: it receives the context, its recorder, the probe's
 * configuration and recording switches, and may add probe-specific data to a snapshot.
 */
public abstract class MetricHandle implements MetaDataAware {

    /**
     * Probe-specific snapshot data read back from a saved snapshot, written again on export.
     */
    public interface SpecialHandler {
        void write(DataOutputStream out, byte[] buffer, DataRecorder.Writer2 writer, StateDefinition state,
                Cache<Descriptor> descriptorCache, long now) throws IOException;
    }

    // "zendeno.probeDebug" other than "off" prints the failures of user scripts
    private static final boolean debugUserScripts = !"off".equals(System.getProperty("zendeno.probeDebug", "off"));

    protected ProbeContext contextImpl;
    protected ProbeDescriptor metaData;
    protected AbstractRecorder recorder;
    protected boolean recording;
    protected boolean eventRecording;
    protected boolean specialRecording;

    public static boolean isDebugUserScripts() {
        return debugUserScripts;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    /**
     * The context's descriptor, which it takes from getMetaData, is the one the probe's own methods read.
     */
    public void setContext(ProbeContext context) {
        this.contextImpl = context;
        this.metaData = context.getMetaData();
    }

    public void setRecorder(AbstractRecorder recorder) {
        this.recorder = recorder;
    }

    public void setConfiguration(BaseConfig config, InstrumentationState state, boolean recursive) {
    }

    public void setRecording(boolean recording, boolean events, boolean special) {
        this.recording = recording;
        this.eventRecording = events;
        this.specialRecording = special;
    }

    /**
     * Null keeps the generated callee class name.
     */
    public String getOverrideTargetClassName(String className) {
        return null;
    }

    public void writeSpecialData(byte[] buffer, DataRecorder.Writer2 writer, ProbeDescriptor descriptor, DataOutputStream out,
            Cache<Descriptor> descriptorCache, long now) throws IOException {
    }

    public SpecialHandler loadSpecial(ExtendedDataInput in, Dictionary dictionary, ObjectResolver resolver, int version)
            throws IOException {
        return null;
    }

    public void expungeStaleEntries() {
    }
}
