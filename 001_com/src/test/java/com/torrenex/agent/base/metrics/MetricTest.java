package com.torrenex.agent.base.metrics;

import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.flags.ObjectResolver;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MetricTest {

	/** Resolves no id: what a reader has for a key that was written without a descriptor. */
	private static final ObjectResolver NO_NODES = new ObjectResolver() {
		public Descriptor getById(int id) {
			return null;
		}

		public void putName(int id, String name) {
		}

		public Descriptor getByName(String s) {
			return null;
		}
	};

	@Test
	void metricWithAPlainKeyIsWrittenWithoutANodeAndReadsBack() throws IOException {
		Metric written = new Metric("orders");
		written.setHitCount(3);
		written.setTimestamp(42);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		written.write(new DataOutputStream(bytes));

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		ReadableMetric read = new ReadableMetric();
		read.readFrom(in, NO_NODES, 30);

		assertEquals("", read.getName());
		assertEquals(1, read.getCount());
		assertEquals(3, read.getHitCount());
		assertEquals(42, read.getTimestamp());
		assertEquals(0, in.available());
	}
}
