package com.torrenex.agent.payload;

import com.torrenex.agent.probe.Payload;

/**
 * A payload as the server keeps it: tied to the VM it was recorded in.
 */
public class VmPayload extends Payload {

	private final String vm;

	public VmPayload(String vm) {
		this.vm = vm;
	}

	public String getVm() {
		return vm;
	}
}
