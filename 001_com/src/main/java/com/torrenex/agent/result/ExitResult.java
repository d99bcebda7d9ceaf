/*
 * Writing this result prints "exiting" and ends the JVM with status 0, so nothing reaches the
 * stream.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.serialization.ProtocolContext;

import java.io.DataOutputStream;
import java.io.IOException;

public class ExitResult extends BaseResult {

    @Override
    public void write(ProtocolContext context, DataOutputStream out) throws IOException {
        System.out.println("exiting");
        System.exit(0);
    }
}
