package com.torrenex.heap.service;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.mbean.ErrorInfo;
import com.torrenex.data.vmdata.VM;
import com.torrenex.diagnostics.AgentSession;
import com.torrenex.license.LicenseManager;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentContextTest {

	/**
	 * Without a licence key the licence manager has no licence to give, so the session of a VM is
	 * refused: it is not found, the VM is not connected and a request to it comes back as an error.
	 */
	@Test
	void sessionOverTheLicenceLimitIsRefused() throws Exception {
		AgentContext context = new AgentContext();
		Field licenseManager = AgentContext.class.getDeclaredField("licenseManager");
		licenseManager.setAccessible(true);
		licenseManager.set(context, new LicenseManager());
		VM vm = new VM(VmType.NAMED, 1L, 0L, "app", "localhost");

		assertFalse(context.registerSession(new AgentSession(new String[0], vm, null, null, null, null)));
		assertNull(context.findSession(vm));
		assertFalse(context.isConnected(vm));
		assertNull(context.getBeanInfo(vm, "java.lang:type=Memory", true, true));
		ErrorInfo error = context.setAttribute(vm, "java.lang:type=Memory", null, null);
		assertTrue(error.getMessage().endsWith("is not connected"));
	}
}
