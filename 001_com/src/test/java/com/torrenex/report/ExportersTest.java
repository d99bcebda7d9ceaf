package com.torrenex.report;

import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.graph.ContainerEdge;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.welneria.framework.events.ViolationCount;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.report.export.base.ExportSource.FileType;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExportersTest {

	private static String write(ExportSource<?> source) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		source.writeTo(out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	void alertsAreWrittenSortedByTime() throws IOException {
		Alert late = new Alert(null, 2000, LogCategory.ERROR, "heap \"full\"", null);
		Alert early = new Alert(null, 1000, LogCategory.WARNING, "slow", null);
		AlertsExporter exporter = new AlertsExporter(Arrays.asList(late, early));
		exporter.addParameter("endTime", new Date(0));
		assertEquals("{\"endTime\":\"1970-01-01T00:00:00Z\",\"alerts\":["
				+ "{\"severity\":\"Warning\",\"time\":\"1970-01-01T00:00:01Z\",\"description\":\"slow\",\"lastVm\":\"\"},"
				+ "{\"severity\":\"Error\",\"time\":\"1970-01-01T00:00:02Z\",\"description\":\"heap \\\"full\\\"\",\"lastVm\":\"\"}]}",
				write(exporter));
	}

	@Test
	void groupWritesViolationsOfKnownTelemetriesOnly() throws IOException {
		PersistentTelemetryIdentifier heap = new PersistentTelemetryIdentifier("hp", null);
		Group<Map<ThresholdIdentifier, ViolationCount>> group = new Group<>(null, null);
		group.setData(new TreeMap<>(Map.of(new ThresholdIdentifier(heap), new ViolationCount(3),
				new ThresholdIdentifier(new PersistentTelemetryIdentifier("gone", null)), new ViolationCount(5))));
		assertEquals("{\"group\":{\"violations\":[{\"telemetry\":\"Heap\",\"count\":3}]}}",
				write(new GroupExporter(group, Map.of(heap.getCombinedId(), new TelemetryType(heap, "Heap", null, true)))));
	}

	@Test
	void telemetryWritesOneRowPerTimeWithNullForMissingPoints() throws IOException {
		TelemetryNode node = new TelemetryNode("Heap", false);
		node.addData("used", "Used", new long[] {5, Long.MIN_VALUE});
		assertEquals("{\"description\":\"Heap\",\"unit\":\"\",\"data\":[{\"time\":10,\"Used\":5},{\"time\":20,\"Used\":null},{\"time\":30,\"Used\":null}]}",
				write(new TelemetryExporter(new long[] {10, 20, 30}, node)));
	}

	@Test
	void csvWritesRowsWithHeaderAndQuotesSeparators() throws IOException {
		TelemetryNode node = new TelemetryNode("Heap", false);
		node.addData("used", "Used;max", new long[] {5});
		TelemetryExporter exporter = new TelemetryExporter(new long[] {10}, node).withFormat(FileType.CSV);
		exporter.setSeparator(';');
		assertEquals("time;\"Used;max\"\r\n10;5\r\n", write(exporter));
	}

	@Test
	void graphAsCsvHasAVertexTableWithAllColumnsAndAnEdgeTable() throws IOException {
		ContainerVertex vm = new ContainerVertex().initVM(1);
		vm.description = "web";
		ContainerVertex db = new ContainerVertex().initPayload(TorrenexProbe.JDBC, null);
		db.description = "db";
		ContainerEdge edge = new ContainerEdge().init(vm.id, db.id);
		edge.addValues(2, 5);
		TransactionGraph graph = new TransactionGraph(Map.of(vm.id, vm, db.id, db), Arrays.asList(edge), null);
		assertEquals("id,type,probe,description\r\n1,vm,,web\r\n2,probe,jdbc,db\r\nstart,end,count,time\r\n1,2,2,5\r\n",
				write(new GraphExporter(graph).withFormat(FileType.CSV)));
	}
}
