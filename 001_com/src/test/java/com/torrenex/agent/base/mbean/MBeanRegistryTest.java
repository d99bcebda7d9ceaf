package com.torrenex.agent.base.mbean;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import static org.junit.jupiter.api.Assertions.*;

class MBeanRegistryTest {

	public interface CounterMBean {
		int getLimit();

		void setLimit(int limit);

		long add(long a, int b);
	}

	public static class Counter implements CounterMBean {
		private int limit;

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}

		public long add(long a, int b) {
			return a + b;
		}
	}

	private static MBeanAttributeInfo attribute(MBeanInfo info, String name) {
		for (MBeanAttributeInfo attribute : info.getAttributes())
			if (attribute.getName().equals(name))
				return attribute;
		throw new AssertionError(name);
	}

	@Test
	void namesAreSentAgainOnlyAfterRegistrations() throws Exception {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		MBeanRegistry.registerServer(server);
		MBeanRegistry.NotificationSnapshot first = MBeanRegistry.snapshotNotifications();
		assertTrue(first.getChanged());
		assertTrue(first.getNotifying());
		assertTrue(first.getNames().contains("JMImplementation:type=MBeanServerDelegate"));
		assertFalse(MBeanRegistry.snapshotNotifications().getChanged());

		ObjectName name = new ObjectName("test:type=Counter,id=names");
		server.registerMBean(new Counter(), name);
		MBeanRegistry.NotificationSnapshot second = MBeanRegistry.snapshotNotifications();
		assertTrue(second.getChanged());
		assertTrue(second.getNames().contains(name.getCanonicalName()));
		assertSame(server, MBeanRegistry.findServer(name));
	}

	@Test
	void attributesAndOperationsTakeEnteredText() throws Exception {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		MBeanRegistry.registerServer(server);
		ObjectName name = new ObjectName("test:type=Counter,id=set");
		Counter counter = new Counter();
		server.registerMBean(counter, name);
		MBeanInfo info = server.getMBeanInfo(name);

		MBeanRegistry.setAttributeValue(name, server, attribute(info, "Limit"), "42");
		assertEquals(42, counter.getLimit());
		MBeanOperationInfo add = info.getOperations()[0];
		assertEquals(5L, MBeanRegistry.invokeOperation(name, server, add, new Object[] {"2", "3"}));
		assertThrows(java.lang.reflect.InvocationTargetException.class, () -> ValueConverter.convert("x", "int"));

		AttributeList values = MBeanRegistry.getAttributeValues(name, server, info);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MBeanCodec.writeBeanInfo(new DataOutputStream(bytes), info);
		MBeanCodec.writeBeanValues(new DataOutputStream(bytes), info, values);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(info.getClassName(), MBeanCodec.readBeanInfo(in).getClassName());
		assertEquals(List.of(42), MBeanCodec.readBeanValues(in));
	}

	@Test
	void valuesTravelAsSerializedDataOrText() throws Exception {
		Object usage = ManagementFactory.getPlatformMBeanServer()
				.getAttribute(new ObjectName("java.lang:type=Memory"), "HeapMemoryUsage");
		String[] path = ValueConverter.splitAttributePath("HeapMemoryUsage/used");
		assertArrayEquals(new String[] {"HeapMemoryUsage", "used"}, path);
		assertArrayEquals(new String[] {"a/b", "c"}, ValueConverter.splitAttributePath("a\\/b/c"));
		assertTrue(ValueConverter.getPathValue(usage, path[1]) instanceof Long);
		assertThrows(ValueConverter.ConversionException.class, () -> ValueConverter.getPathValue(usage, "nothing"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ValueCodec.writeValue(out, usage, null);
		ValueCodec.writeValue(out, new Object(), "java.lang.Object");
		ValueCodec.writeValue(out, null, null);
		ValueCodec.writeString(out, null);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		CompositeDataWithType composite = (CompositeDataWithType)ValueCodec.readValue(in);
		assertEquals(((CompositeData)usage).getCompositeType(), composite.getCompositeType());
		assertTrue(((String)ValueCodec.readValue(in)).startsWith("java.lang.Object@"));
		assertNull(ValueCodec.readValue(in));
		assertNull(ValueCodec.readString(in));
	}
}
