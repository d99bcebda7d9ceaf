/*
 * Carries the ZendeNo status between the two sides: finish fills it from the agent singleton,
 * write serializes it, and read rebuilds a new status from the stream. write depends on finish
 * having run first, because status stays null until then.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.profiler.ZendeNoAgent;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CheckForZendeNoResult extends BaseResult {

    private ZendeNoStatus status;

    @Override
    public void finish(ProtocolContext context) {
        this.status = ZendeNoAgent.getInstance().buildOptions();
    }

    public ZendeNoStatus getStatus() {
        return status;
    }

    @Override
    public void write(ProtocolContext context, DataOutputStream out) throws IOException {
        status.write(context, out);
    }

    @Override
    public void read(ProtocolContext context, DataInputStream in) throws IOException {
        // A new status on each read, so no field from an earlier value is kept.
        status = new ZendeNoStatus();
        status.read(context, in);
    }

    @Override
    public String toString() {
        return "CheckForZendeNoResult{" +
                "status=" + status +
                '}';
    }
}
