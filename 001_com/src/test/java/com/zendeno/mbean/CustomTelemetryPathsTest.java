package com.zendeno.mbean;

import com.torrenex.agent.base.mbean.ValueConverter;

import org.junit.jupiter.api.Test;

import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularType;

import static org.junit.jupiter.api.Assertions.*;

class CustomTelemetryPathsTest {

	public interface CountsMXBean {
		Map<String, Long> getCounts();
	}

	public static class Counts implements CountsMXBean {
		@Override
		public Map<String, Long> getCounts() {
			return Map.of("a/b", 7L, "c", 8L);
		}
	}

	/**
	 * A node of the attribute tree from which a custom telemetry is picked.
	 */
	private record Node(String name, OpenType<?> type, Node parent) implements OpenTypedValue {
		@Override
		public String getName() {
			return name;
		}

		@Override
		public OpenType<?> getOpenType() {
			return type;
		}
	}

	@Test
	void pathPickedInAMapLeadsTheAgentToTheValue() throws Exception {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		ObjectName name = new ObjectName("test:type=Counts");
		server.registerMBean(new Counts(), name);
		OpenType<?> mapType = (OpenType<?>)server.getMBeanInfo(name).getAttributes()[0].getDescriptor().getFieldValue("openType");
		Node entry = new Node("a/b", SimpleType.LONG, new Node("Counts", mapType, null));

		assertNull(CustomTelemetryPaths.validateValueType(entry, Node::parent));
		String path = CustomTelemetryPaths.buildPath(entry, Node::parent);
		assertEquals("Counts/a\\/b/value", path);
		// walked as the agent's MBean telemetries do
		String[] parts = ValueConverter.splitAttributePath(path);
		Object value = server.getAttribute(name, parts[0]);
		for (int i = 1; i < parts.length; i++)
			value = ValueConverter.getPathValue(value, parts[i]);
		assertEquals(7L, value);
	}

	@Test
	void primitiveArrayValueIsShownAsItsLength() {
		// as the browser shows java.lang:type=Threading's AllThreadIds
		assertEquals("[3 elements]", ValueFormatter.format(new long[] {1, 2, 3}, ArrayType.getPrimitiveArrayType(long[].class)));
	}

	@Test
	void onlyKeyValueTablesAndNoArraysHoldCustomTelemetries() throws Exception {
		CompositeType row = new CompositeType("row", "row", new String[] {"id", "min", "max"}, new String[] {"id", "min", "max"},
				new OpenType<?>[] {SimpleType.STRING, SimpleType.LONG, SimpleType.LONG});
		Node table = new Node("Table", new TabularType("table", "table", row, new String[] {"id"}), null);
		assertEquals(MessageBundle.getMessage("tabular.types.for.custom.telemetries"),
				CustomTelemetryPaths.validateValueType(new Node("max", SimpleType.LONG, new Node("x", row, table)), Node::parent));
		Node array = new Node("Values", new ArrayType<>(1, SimpleType.LONG), null);
		assertEquals(MessageBundle.getMessage("arrays.for.custom.telemetries"),
				CustomTelemetryPaths.validateValueType(new Node("[0]", SimpleType.LONG, array), Node::parent));
	}
}
