package com.torrenex.demo.telemetry;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.result.EndUserTransaction;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.b.cursor.Availability;
import com.torrenex.b.cursor.TransactionCursorImpl;
import com.torrenex.data.graph.ContainerEdge;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.util.Direction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Simulated transaction data of a demo session. Cursors step through the intervals of the last
 * week; the data of a cursor is drawn from its start time, so moving back to a cursor shows the
 * same trees again. Times are in nanoseconds.
 */
public class TransactionService {

	private static final long HISTORY = TimeUnit.DAYS.toMillis(7);
	private static final String[] WEB_REQUESTS = {"/shop/cart", "/shop/checkout", "/shop/search", "/account/login"};
	private static final String[] SERVICE_CALLS = {"OrderService.placeOrder", "CustomerService.find", "CatalogService.search"};

	private final DemoServer server;

	public TransactionService(DemoServer server) {
		this.server = server;
	}

	/**
	 * The last complete interval.
	 */
	public TransactionCursor openTransactionCursor(TransactionTreeInterval interval) {
		TransactionCursorImpl cursor = cursor(interval, interval.getFloorStartTime(server.getServerTime()) - interval.getTimeExtent());
		cursor.setLatest(true);
		return cursor;
	}

	/**
	 * The interval that contains the time; at or after the last complete one, that one.
	 */
	public TransactionCursor getTransactionCursor(TransactionTreeInterval interval, long time) {
		TransactionCursor latest = openTransactionCursor(interval);
		long startTime = interval.getFloorStartTime(time);
		return startTime >= latest.getStartTime() ? latest : cursor(interval, startTime);
	}

	public TransactionCursor refineTransactionCursor(TransactionCursor cursor, TransactionTreeInterval interval) {
		return getTransactionCursor(interval, cursor.getStartTime());
	}

	/**
	 * The neighbouring interval in the direction: NEXT is later, PREVIOUS earlier.
	 */
	public TransactionCursor filterTransactionCursor(TransactionCursor cursor, Direction dir) {
		TransactionTreeInterval interval = cursor.getInterval();
		return getTransactionCursor(interval, cursor.getStartTime() + dir.getOffset() * interval.getTimeExtent());
	}

	private TransactionCursorImpl cursor(TransactionTreeInterval interval, long startTime) {
		TransactionCursorImpl cursor = new TransactionCursorImpl();
		cursor.setInterval(interval);
		cursor.setDataType(TransactionDataType.TRANSACTION);
		cursor.setStartTime(startTime);
		cursor.setAvailability(startTime >= server.getServerTime() - HISTORY ? Availability.TRUE : Availability.FALSE);
		return cursor;
	}

	public TransactionTreeData getTransactionTree(TransactionCursor cursor) {
		return treeData(cursor, 0);
	}

	public TransactionData getTransactionData(TransactionCursor cursor) {
		return treeData(cursor, 0);
	}

	public TransactionTreeData getTransactionTreeData(TransactionCursor cursor) {
		return treeData(cursor, 0);
	}

	public TransactionTreeData getVertexTreeData(TransactionCursor cursor, ContainerVertex vertex) {
		return treeData(cursor, vertex.id.hashCode());
	}

	public TransactionData getVertexTransactionData(TransactionCursor cursor, ContainerVertex vertex) {
		return treeData(cursor, vertex.id.hashCode());
	}

	public TransactionTreeData getVertexChildren(TransactionCursor cursor, ContainerVertex vertex) {
		return treeData(cursor, vertex.id.hashCode());
	}

	/**
	 * Web requests with the service calls they made below them. Every fifth request is slow.
	 */
	private TransactionTreeData treeData(TransactionCursor cursor, int variant) {
		Random random = random(cursor, variant);
		TransactionTree root = new TransactionTree();
		for (int i = 0; i < WEB_REQUESTS.length; i++) {
			TransactionTreePolicyType policy = random.nextInt(5) == 0 ? TransactionTreePolicyType.SLOW : TransactionTreePolicyType.NORMAL;
			TransactionTree request = root.getOrCreateChild(new TransactionTree(WEB_REQUESTS[i], TransactionType.WEB, policy.getTypeString()));
			long count = 1 + random.nextInt(1000);
			for (String call : SERVICE_CALLS) {
				if (random.nextBoolean()) {
					TransactionTree child = request.getOrCreateChild(new TransactionTree(call, TransactionType.POJO, policy.getTypeString()));
					child.addCount(count);
					child.addTime(count * TimeUnit.MILLISECONDS.toNanos(1 + random.nextInt(50)));
					request.addTime(child.getTime());
				}
			}
			request.addCount(count);
			request.addTime(count * TimeUnit.MILLISECONDS.toNanos(1 + random.nextInt(20)));
		}
		return new TransactionTreeData(Collections.emptyMap(), (TransactionCursorImpl) cursor, getVmIds(), 100, 100, root, false, false);
	}

	public ProbeHotspots getProbeHotspots(TransactionCursor cursor, int probeType) {
		return hotspots(cursor, probeType, Integer.MAX_VALUE);
	}

	public TransactionData getProbeData(TransactionCursor cursor, int probeType) {
		return hotspots(cursor, probeType, Integer.MAX_VALUE);
	}

	/**
	 * One hot spot per statement of DemoServer.buildQuery, at most limit, each with the web
	 * request that ran it as back trace.
	 */
	private ProbeHotspots hotspots(TransactionCursor cursor, int probeType, int limit) {
		Random random = random(cursor, probeType);
		List<ProbeHotspots.PrimaryEntry> entries = new ArrayList<>();
		for (int i = 0; i < Math.min(limit, 4); i++) {
			long count = 1 + random.nextInt(500);
			long time = count * TimeUnit.MILLISECONDS.toNanos(1 + random.nextInt(30));
			TransactionTree backtraces = new TransactionTree();
			TransactionTree caller = backtraces.getOrCreateChild(new TransactionTree(WEB_REQUESTS[i % WEB_REQUESTS.length], TransactionType.WEB,
					TransactionTreePolicyType.NORMAL.getTypeString()));
			caller.addCount(count);
			caller.addTime(time);
			entries.add(new ProbeHotspots.PrimaryEntry(server.buildQuery(i), "JDBC server " + (i % 2 + 1), count, time, backtraces, new HashMap<>()));
		}
		return new ProbeHotspots(entries, probeType, Collections.emptyMap(), (TransactionCursorImpl) cursor, getVmIds(), 100, 100, false);
	}

	/**
	 * The world calls the web VMs, which call the other VMs, which call the database.
	 */
	public TransactionGraph getTransactionGraph(TransactionCursor cursor) {
		Random random = random(cursor, 0);
		Map<String, ContainerVertex> vertices = new LinkedHashMap<>();
		ContainerVertex world = new ContainerVertex().initWorld();
		ContainerVertex database = new ContainerVertex().initPayload(TorrenexProbe.JDBC, null);
		vertices.put(world.id, world);
		vertices.put(database.id, database);
		List<ContainerVertex> web = new ArrayList<>();
		List<ContainerVertex> others = new ArrayList<>();
		for (VM vm : server.getVms()) {
			ContainerVertex vertex = new ContainerVertex().initVM(vm.getId());
			vertex.description = vm.getName();
			vertices.put(vertex.id, vertex);
			(vm.getName().startsWith("web") ? web : others).add(vertex);
		}
		List<ContainerEdge> edges = new ArrayList<>();
		for (ContainerVertex caller : web) {
			edges.add(edge(world, caller, random));
			for (ContainerVertex callee : others) {
				edges.add(edge(caller, callee, random));
			}
		}
		for (ContainerVertex caller : others) {
			edges.add(edge(caller, database, random));
		}
		return new TransactionGraph(vertices, edges, Collections.emptyList());
	}

	private ContainerEdge edge(ContainerVertex start, ContainerVertex end, Random random) {
		ContainerEdge edge = new ContainerEdge().init(start.id, end.id);
		long count = 1 + random.nextInt(1000);
		edge.addValues(count, count * TimeUnit.MILLISECONDS.toNanos(1 + random.nextInt(20)));
		return edge;
	}

	/**
	 * The web requests as seen by the browser: the request itself plus the time to load the
	 * page.
	 */
	public EndUserData getEndUserData(TransactionCursor cursor) {
		Random random = random(cursor, 0);
		List<EndUserTransaction> transactions = new ArrayList<>();
		for (String name : WEB_REQUESTS) {
			long count = 1 + random.nextInt(1000);
			long duration = count * TimeUnit.MILLISECONDS.toNanos(10 + random.nextInt(100));
			transactions.add(new EndUserTransaction(name).add(count, duration, count, duration + count * TimeUnit.MILLISECONDS.toNanos(random.nextInt(20))));
		}
		return new EndUserData(100, 100, getVmIds(), transactions);
	}

	private Random random(TransactionCursor cursor, int variant) {
		return new Random(server.getSeed() + 31 * cursor.getStartTime() + variant);
	}

	private long[] getVmIds() {
		return server.getVms().stream().filter(vm -> vm.getType() == VmType.POOLED).mapToLong(VM::getId).toArray();
	}
}
