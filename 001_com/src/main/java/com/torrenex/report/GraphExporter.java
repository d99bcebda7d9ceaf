/*
 * Writes a transaction graph as a vertices array followed by an edges array. As each vertex is
 * written it gets a sequential numeric id starting at 1, recorded in vertexIds under its string
 * id. Edges, and their sort order, refer to vertices only through that map, so writeVertices has
 * to run before writeEdges.
 */
package com.torrenex.report;

import com.torrenex.data.graph.ContainerEdge;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.ContainerVertexType;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.agent.util.ClassNames;
import com.torrenex.report.export.base.ExportSource;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class GraphExporter extends ExportSource<GraphExporter> {

	private final TransactionGraph graph;
	private long nextVertexId = 1;
	/**
	 * Maps each vertex's string id to the number written as its id. getVertexIds returns this map
	 * itself, not a copy.
	 */
	private Map<String, Long> vertexIds = new HashMap<>();

	public GraphExporter(TransactionGraph graph) {
		super("graph");
		this.graph = graph;
	}

	@Override
	public boolean isTree() {
		return false;
	}

	@Override
	protected void writeBody() throws IOException {
		writeVertices();
		writeEdges();
	}

	private void writeEdges() throws IOException {
		writer.startArray("edges");
		for (ContainerEdge edge : sorted(graph.getContainerEdges(), new EdgeComparator())) {
			writer.startObject().
				numberValue("start", vertexIds.get(edge.startNode)).
				numberValue("end", vertexIds.get(edge.endNode)).
				numberValue("count", edge.count);
			if (withTime) {
				writer.numberValue("time", formatTime(edge.time));
			}
			writer.endObject();
		}
		writer.endArray();
	}

	/**
	 * Orders edges by the numeric id of their start vertex, then by that of their end vertex. For
	 * example, 1→5 sorts before 2→3, and 2→3 sorts before 2→4.
	 */
	private class EdgeComparator implements Comparator {

		public int compareEdges(ContainerEdge a, ContainerEdge b) {
			int result = ClassNames.compareNullSafe(vertexIds.get(a.startNode), vertexIds.get(b.startNode));
			if (result == 0) {
				result = ClassNames.compareNullSafe(vertexIds.get(a.endNode), vertexIds.get(b.endNode));
			}
			return result;
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareEdges((ContainerEdge) o1, (ContainerEdge) o2);
		}
	}

	private void writeVertices() throws IOException {
		writer.startArray("vertices");
		for (ContainerVertex vertex: sorted(graph.getContainerVertices())) {
			ContainerVertexType vertexType = vertex.getVertexType();
			
			writer.startObject().
				numberValue("id", nextVertexId).
				stringValue("type", vertexType.name().toLowerCase());
			// Only probe vertices carry the probe kind, lower-cased from the enum name.
			if (vertexType == ContainerVertexType.PROBE) {
				writer.stringValue("probe", vertex.getProbeType().name().toLowerCase());
			}
			if (vertex.description != null && !vertex.description.isEmpty()) {
				writer.stringValue("description", vertex.description);
			}
			if (vertex.groupId != null && !vertex.groupId.isEmpty()) {
				writer.stringValue("group", vertex.groupId);
			}
			writer.endObject();
			// The id is recorded only after the object is written. The post-increment gives the
			// next vertex the following number, so three vertices get 1, 2 and 3.
			vertexIds.put(vertex.id, nextVertexId++);
		}
		writer.endArray();
	}

	public Map<String, Long> getVertexIds() {
		return vertexIds;
	}
	
}
