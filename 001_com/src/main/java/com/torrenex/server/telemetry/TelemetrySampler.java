package com.torrenex.server.telemetry;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.telemetry.DataLoader;
import com.torrenex.telemetry.Granularity;

import java.util.List;

/**
 * Reads the stored telemetry values of all VMs, or of one, VM by VM.
 */
@Singleton
public class TelemetrySampler {

    public interface SampleListener {
        /**
         * The values that follow belong to the VM (or group) with this id.
         */
        void onSlot(long vmId);

        void onIdentifiers(List<TelemetryIdentifier> identifiers);

        void onValues(long time, long[] values);

        /**
         * Called once after the last values.
         */
        void onEnd();
    }

    @Inject
    private DataLoader dataLoader;

    /**
     * The values in [from, to) at the granularity; vm null for all VMs.
     */
    public void sample(Granularity granularity, VM vm, long from, long to, SampleListener listener) {
        long[] currentVm = {Long.MIN_VALUE};
        Object[] currentSet = new Object[1];
        dataLoader.readRows(granularity, vm, from, to, (vmId, time, identifiers, values) -> {
            if (vmId != currentVm[0]) {
                currentVm[0] = vmId;
                currentSet[0] = null;
                listener.onSlot(vmId);
            }
            if (identifiers != currentSet[0]) {
                currentSet[0] = identifiers;
                listener.onIdentifiers(identifiers);
            }
            listener.onValues(time, values);
        });
        listener.onEnd();
    }
}
