package com.torrenex.report;

import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.ProbeHotspots.PrimaryEntry;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.report.export.base.ExportSource.FileType;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TreeExportersTest {

	private static String write(ExportSource<?> source) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		source.writeTo(out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static CallTreeNode child(CallTreeNode parent, String className, String method, int line, long millis) {
		CallTreeNode child = parent.getOrCreateChild(new CallTreeNode(parent, className, method, line));
		child.propagateTime(millis * 1_000_000);
		return child;
	}

	@Test
	void callTreeWritesChildrenInNaturalOrderWithInherentTimeInMillis() throws IOException {
		CallTreeNode root = new CallTreeNode();
		child(root, "B", "run", 3, 2);
		child(child(root, "A", "run", 7, 3), "A", "inner", 9, 1);
		assertEquals("{\"callTree\":{\"children\":["
				+ "{\"className\":\"A\",\"methodName\":\"run\",\"lineNumber\":7,\"time\":4,\"inherent\":3,\"children\":["
				+ "{\"className\":\"A\",\"methodName\":\"inner\",\"lineNumber\":9,\"time\":1,\"inherent\":1}]},"
				+ "{\"className\":\"B\",\"methodName\":\"run\",\"lineNumber\":3,\"time\":2,\"inherent\":2}]}}",
				write(new CallTreeExporter(CallTreeExporter.TreeView.CALL_TREE, root)));
	}

	@Test
	void callTreeAsCsvHasOneRowPerNodeAndLeavesOutSyntheticNodes() throws IOException {
		CallTreeNode root = new CallTreeNode();
		child(child(child(root, "A", "run", 7, 3), ".filtered", "", 0, 0), "B", "inner", 9, 1);
		assertEquals("className,methodName,lineNumber,time,inherent\r\nA,run,7,4,3\r\nB,inner,9,1,1\r\n",
				write(new CallTreeExporter(CallTreeExporter.TreeView.CALL_TREE, root).withFormat(FileType.CSV)));
	}

	@Test
	void hotspotsAreRowsSortedByNameWithTheProbeAsType() throws IOException {
		PrimaryEntry slow = new PrimaryEntry("select b", "db", 2, 500, new TransactionTree(), new HashMap<>());
		PrimaryEntry fast = new PrimaryEntry("select a", "db", 1, 100, new TransactionTree(), new HashMap<>());
		ProbeHotspots hotspots = new ProbeHotspots(Arrays.asList(slow, fast), TorrenexProbe.JDBC.getProbeType(), Collections.emptyMap(), null,
				new long[0], 0, 100, false);
		assertEquals("{\"type\":\"jdbc\",\"hotspots\":["
				+ "{\"name\":\"select a\",\"time\":100,\"count\":1,\"server\":\"db\",\"backtraces\":{}},"
				+ "{\"name\":\"select b\",\"time\":500,\"count\":2,\"server\":\"db\",\"backtraces\":{}}]}",
				write(new HotspotsExporter(hotspots, TorrenexProbe.JDBC)));
	}
}
