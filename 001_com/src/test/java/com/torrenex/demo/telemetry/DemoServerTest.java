package com.torrenex.demo.telemetry;

import com.torrenex.data.user.User;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.LogServer;
import com.torrenex.remote.api.ServerRegistry;
import com.torrenex.remote.api.SessionFactory;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DemoServerTest {

	@SuppressWarnings("unchecked")
	private static <T> T none(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null);
	}

	@Test
	void mockSessionReturnsSimulatedVmsAndTelemetry() throws RemoteException {
		List<Object> registered = new ArrayList<>();
		ServerRegistry registry = (ServerRegistry) Proxy.newProxyInstance(ServerRegistry.class.getClassLoader(), new Class<?>[] {ServerRegistry.class},
				(proxy, method, args) -> {
					if (method.getName().equals("addConnection")) {
						registered.add(args[0]);
					}
					return null;
				});
		SessionFactory realSessions = (user, logServer) -> none(AgentService.class);
		DemoServer server = new DemoServer(new User(), none(LogServer.class), registry, realSessions);

		assertEquals(List.of(server), registered);
		List<String> paths = new ArrayList<>();
		for (VM vm : server.getAllVms()) {
			paths.add(vm.getHierarchyPath());
		}
		assertEquals(5, paths.size());
		assertTrue(paths.contains("Production/Web/web-1"));

		VM vm = server.getAllVms().iterator().next();
		long now = server.getServerTime();
		TelemetryData data = server.getTelemetry(vm, Telemetry.HEAP.getMainId(), TelemetryInterval.THREE_HOURS, now);
		long[] timestamps = data.getTimestamps();
		assertTrue(timestamps.length > 10);
		// the window reaches from before its start up to the last minute
		assertTrue(timestamps[0] <= now - TelemetryInterval.THREE_HOURS.getTimeExtent());
		assertTrue(timestamps[timestamps.length - 1] >= now - 2 * 60_000);
		// samples near the present are a minute apart, so the newest one is within the last minute
		assertTrue(timestamps[timestamps.length - 1] >= now - 60_000);
		assertEquals(2, data.getRootNode().getData().size());
	}
}
