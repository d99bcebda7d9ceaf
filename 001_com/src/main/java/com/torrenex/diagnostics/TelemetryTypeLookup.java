/*
 * Resolves VM ids through the context and caches every result, misses included, so repeat lookups
 * of an id don't reload it.
 */
package com.torrenex.diagnostics;

import com.torrenex.agent.base.util.collections.primitive.IdNameHashMap;
import com.torrenex.agent.base.util.collections.primitive.IdNameMap;
import com.torrenex.agent.config.VmType;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.data.vmdata.VM;

public class TelemetryTypeLookup {

	/**
	 * Cached for ids the resolver can't find, which tells a known miss apart from an id not yet
	 * looked up.
	 */
	private final VM unknownVm = new VM(VmType.NAMED, 0L, 0L, "", "");

	private AgentContext vmResolver;
	private IdNameMap<VM> vmCache = new IdNameHashMap<VM>();
	
	public TelemetryTypeLookup(AgentContext vmResolver) {
		this.vmResolver = vmResolver;
	}
	
	public VM resolveVm(long vmId) {
		// Id 0 returns null without a lookup or a cache entry.
		if (vmId == 0) {
			return null;
		}
		VM vm = vmCache.get(vmId);
		if (vm == null) {
			vm = vmResolver.loadVm(vmId);
			if (vm == null) {
				vm = unknownVm;
			}
			vmCache.put(vmId, vm);
		}
		return vm == unknownVm ? null : vm;
	}

	
}
