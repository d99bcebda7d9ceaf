package com.torrenex.agent.base.calltree;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class StateDefinitionTest {

	@Test
	void writtenDefinitionReadsBackWithNullArraysKept() throws IOException {
		StateDefinition written = new StateDefinition().setNames("idle", "busy").setIndexes(3, 4);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		written.write(new DataOutputStream(bytes));

		StateDefinition read = new StateDefinition().read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);

		assertEquals(written, read);
		assertArrayEquals(new String[] {"idle", "busy"}, read.getNames());
		assertArrayEquals(new int[] {3, 4}, read.getIndexes());
		assertNull(read.getExtraNames());
	}
}
