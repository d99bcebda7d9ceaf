package com.torrenex.agent.base.calltree;

import com.torrenex.agent.base.interception.Unit;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ColumnDescriptorTest {

	@Test
	void columnsEqualButForTheirIndexAreOneEntryOfAHashSet() {
		ColumnDescriptor first = new ColumnDescriptor(ColumnDescriptor.PROBE_TYPE_COLUMN, 0, "Count", Unit.PLAIN, 0, "co", false);
		ColumnDescriptor second = new ColumnDescriptor(ColumnDescriptor.PROBE_TYPE_COLUMN, 3, "Count", Unit.PLAIN, 0, "co", false);
		Set<ColumnDescriptor> columns = new HashSet<ColumnDescriptor>();
		columns.add(first);
		columns.add(second);

		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
		assertEquals(1, columns.size());
	}
}
