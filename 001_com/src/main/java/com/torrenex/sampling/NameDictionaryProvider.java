package com.torrenex.sampling;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welneria.framework.lifecycle.Lifecycle;
import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.result.EndUserTransaction;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.serialization.StorageFormat;
import com.torrenex.b.cursor.TransactionCursorImpl;
import com.torrenex.cache.AbstractTelemetryCache;
import com.torrenex.callsite.CallSiteCache;
import com.torrenex.callsite.DescriptionCache;
import com.torrenex.callsite.EntryKind;
import com.torrenex.callsite.IdAllocator;
import com.torrenex.callsite.Percentage;
import com.torrenex.data.transactions.CapType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.diagnostics.DataRetention;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.server.cache.series.MetricSeries;
import com.torrenex.util.SqlDialect;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The store of the transaction trees. Each cache node stores, per recording interval, its tree of
 * transactions, its tree of overdue transactions and its end-user transactions; the trees are
 * merged into the hour and the day they fall into when they are stored. Names of transactions,
 * policies and payloads are kept as ids of the "transaction_names" table, whose caps come from the
 * global config.
 */
@Singleton
public class NameDictionaryProvider extends DatabaseAccess implements Lifecycle {
	public static final String TABLE_NAME = "transaction_tree";

	/**
	 * Receives the stored trees of a query, VM by VM and, per VM, in the order of their times.
	 */
	public static class TreeVisitorBase {
		private final Percentage percentage = new Percentage();
		private long windowLength;
		private long coveredTime;

		/**
		 * The tree the data of the VM are merged into; null skips the VM. By default a tree of its
		 * own, for visitors that take each stored tree through createTree.
		 */
		public TransactionTree getTree(long vmId, byte capType) {
			return new TransactionTree();
		}

		/**
		 * Receives the id of the VM when it is a pooled VM whose stored trees were read; null when
		 * not needed.
		 */
		protected VmIdConsumer getVmIdConsumer(long vmId, byte capType) {
			return null;
		}

		protected void finishVm(long vmId, byte capType) throws SQLException {
		}

		/**
		 * The tree one stored tree is merged into; by default that of its VM.
		 */
		public TransactionTree createTree(long time, byte quality) {
			return null;
		}

		/**
		 * Whether payloads are read too.
		 */
		public boolean requiresFullTree() {
			return true;
		}

		/**
		 * Called after a stored tree was read; value is the value stored with it.
		 */
		protected void processTree(long time, long value) throws SQLException {
		}

		protected void finishTree(long time, byte quality) throws SQLException {
		}

		/**
		 * The share of the query window that the stored trees covered, smallest and largest over
		 * the VMs.
		 */
		public Percentage getResult() {
			return percentage;
		}
	}

	/**
	 * Merges the trees of all VMs into one tree.
	 */
	public static class TreeCollector extends TreeVisitorBase {
		private final TransactionTree tree;

		public TreeCollector(TransactionTree tree) {
			this.tree = tree;
		}

		@Override
		public TransactionTree getTree(long vmId, byte capType) {
			return tree;
		}

		public Percentage getPercentage() {
			return getResult();
		}
	}

	/**
	 * The VM that last stored data, and when.
	 */
	public static class Sample {
		private final long vmKey;
		private final long value;

		Sample(long vmKey, long value) {
			this.vmKey = vmKey;
			this.value = value;
		}

		public long getVmKey() {
			return vmKey;
		}

		public long getValue() {
			return value;
		}
	}

	public static class QueryResult {
		private final TransactionTree tree;
		private final int rollup;

		QueryResult(TransactionTree tree, int rollup) {
			this.tree = tree;
			this.rollup = rollup;
		}

		public TransactionTree getTree() {
			return tree;
		}

		/**
		 * The value stored with the tree.
		 */
		public int getRollup() {
			return rollup;
		}
	}

	@Inject
	private AgentContext vmLookup;

	@Inject
	private ConfigManager configManager;

	@Inject
	private CallSiteCache callSiteCache;

	private DescriptionCache nameCache;

	private volatile boolean capturing;
	private final Set<CapType> capTypes = Collections.synchronizedSet(EnumSet.noneOf(CapType.class));

	@Override
	public void postConstruct() {
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error creating transaction tables") {
			@Override
			public void execute(Connection con) throws Exception {
				try (Statement statement = con.createStatement()) {
					SqlDialect dialect = SqlDialect.getInstance();
					dialect.createTable(statement, TABLE_NAME + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, vmId BIGINT NOT NULL, dataInterval TINYINT NOT NULL,"
							+ " dataType TINYINT NOT NULL, startTime BIGINT NOT NULL, rollup INT NOT NULL, version INT NOT NULL, content LONGBLOB)");
					dialect.createIndexIfMissing(statement, TABLE_NAME + "_query", TABLE_NAME, "vmId", "dataInterval", "dataType", "startTime");
					dialect.createIndexIfMissing(statement, TABLE_NAME + "_time", TABLE_NAME, "startTime");
				}
				nameCache = new DescriptionCache(con, "transaction", ConnectionKind.DATA, null, kind -> {
					switch (kind) {
					case TRANSACTION:
						return configManager.getGlobalConfig(false).getTransactionCap();
					case PAYLOAD:
						return configManager.getGlobalConfig(false).getPayloadCap();
					default:
						return Integer.MAX_VALUE;
					}
				});
				DataRetention.register(TABLE_NAME, "startTime", new DataRetention.RetentionProvider() {
					@Override
					public int getRetentionDays() {
						Boolean infinite = configManager.getGlobalConfig(false).getInfiniteTransactionDays();
						Integer days = configManager.getGlobalConfig(false).getFixedTransactionDays();
						return Boolean.TRUE.equals(infinite) || days == null ? Integer.MAX_VALUE : days;
					}
				});
			}
		});
	}

	// ---- ids in streams

	public static void writeId(DataOutput out, long id) throws IOException {
		out.writeLong(id);
	}

	/**
	 * Formats before V7 stored ids as ints.
	 */
	public static long readId(DataInput in, int format) throws IOException {
		return ProtocolVersion.V7.supports(format) ? in.readLong() : in.readInt();
	}

	public static void writeNameId(DataOutput out, long nameId) throws IOException {
		writeId(out, nameId);
	}

	public static long readNameId(DataInput in, int protocolVersion) throws IOException {
		return readId(in, protocolVersion);
	}

	// ---- names of VMs

	/**
	 * The VM's name; pooled VMs, which share the name of their pool, add their instance.
	 */
	public static String getDisplayName(VM vm) {
		return vm.getType() == VmType.POOLED ? getPooledVmName(vm) : vm.getName();
	}

	public static String getPooledVmName(VM vm) {
		return vm.getName() + " " + vm.getFormattedInstanceId();
	}

	/**
	 * How many recording intervals a stored minute tree stands for; counts of minute trees are
	 * multiplied by it.
	 */
	public static long getRollupCount(long time) {
		return TransactionDataInterval.MINUTE.getMillis() / TransactionDataInterval.getRecordingInterval().getMillis();
	}

	public DescriptionCache getNameCache() {
		return nameCache;
	}

	/**
	 * The name a remote call into a pooled VM is grouped under: the path of its pool. Null for
	 * other VMs and unknown call sites.
	 */
	public String resolveName(TorrenexCallSite callSite) {
		VM vm = vmLookup.getVmForCallSite(callSite);
		if (vm == null || vm.getType() != VmType.POOLED) {
			return null;
		}
		VmIdentifier pool = vm.getParentIdentifier();
		return pool == null ? null : pool.getName();
	}

	// ---- capping

	/**
	 * While capturing, names refused because their kind reached its cap are remembered as cap
	 * types; switching capturing on starts afresh.
	 */
	public void setCapturing(boolean turnedOn) {
		if (turnedOn) {
			capTypes.clear();
		}
		capturing = turnedOn;
	}

	public EnumSet<CapType> getCapTypes() {
		EnumSet<CapType> result = EnumSet.noneOf(CapType.class);
		result.addAll(capTypes);
		if (callSiteCache.isOverThreshold()) {
			result.add(CapType.CALL_SITE);
		}
		return result;
	}

	private long nameId(String name, EntryKind kind, IdAllocator allocator) throws SQLException {
		if (name == null) {
			return 0;
		}
		long id = nameCache.findOrInsertId(name, kind, allocator);
		if (nameCache.isCapped(id) && capturing) {
			capTypes.add(kind == EntryKind.PAYLOAD ? CapType.PAYLOAD : CapType.TRANSACTION);
		}
		return id;
	}

	// ---- storing

	/**
	 * Stores the data of one recording interval of a cache node: the trees of the transactions
	 * and of the overdue transactions and the end-user transactions, and merges them into the
	 * hour and the day.
	 */
	public void recordGroup(TransactionTree current, TransactionTree pending, Collection<EndUserTransaction> components, VM vm, long time,
			int value, VmIdConsumer vmTrackers, VmIdConsumer childTrackers, VmIdConsumer collectionTrackers) {
		List<EndUserTransaction> endUser = new ArrayList<>(components);
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error storing transactions of " + vm.getVerbose()) {
			@Override
			public void execute(Connection con) throws Exception {
				try (IdAllocator allocator = nameCache.openIdAllocator(con)) {
					for (TransactionDataInterval interval : TransactionDataInterval.values()) {
						long startTime = interval.getFloorStartTime(time);
						storeTree(con, allocator, vm.getId(), interval, TransactionDataType.TRANSACTION, startTime, value, current);
						storeTree(con, allocator, vm.getId(), interval, TransactionDataType.OVERDUE, startTime, value, pending);
						storeEndUser(con, vm.getId(), interval, startTime, value, endUser);
					}
				}
			}
		});
	}

	/**
	 * Adds the counts of the interval's transactions and web requests to the node's or the VM's telemetry.
	 */
	public void recordTimes(long flushTime, long fromTime, AbstractTelemetryCache collector, TransactionTree tree, int average) {
		long[] counts = new long[2];
		tree.visit(new com.torrenex.agent.sampling.TreeNode.NodeVisitor<TransactionTree>() {
			@Override
			public boolean preVisit(TransactionTree node) {
				if (node != tree && node.getName() != null && !TransactionType.isRemote(node.getTransactionType())) {
					counts[0] += node.getCount();
					if (node.getTransactionType() == TransactionType.WEB) {
						counts[1] += node.getCount();
					}
				}
				return true;
			}

			@Override
			public void postVisit(TransactionTree node) {
			}
		});
		collector.addValue(flushTime, fromTime, new TelemetryIdentifier(Telemetry.TRANSACTIONS.getMainId(), "t"), counts[0], false, false, MetricSeries.Mode.BOTH);
		collector.addValue(flushTime, fromTime, new TelemetryIdentifier(Telemetry.WEB_REQUESTS.getMainId(), "t"), counts[1], false, false, MetricSeries.Mode.BOTH);
	}

	private void storeTree(Connection con, IdAllocator allocator, long vmId, TransactionDataInterval interval, TransactionDataType type, long startTime,
			int value, TransactionTree tree) throws Exception {
		if (tree == null || (tree.getChildCount() == 0 && tree.getCount() == 0)) {
			return;
		}
		// A row that already holds the interval, always so for hours and days, gets the sum.
		TransactionTree merged = new TransactionTree();
		Long id = readRow(con, vmId, interval, type, startTime, merged);
		mergeInto(merged, tree);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
			writeNode(out, merged, allocator);
		}
		writeRow(con, id, vmId, interval, type, startTime, value, bytes.toByteArray());
	}

	private void storeEndUser(Connection con, long vmId, TransactionDataInterval interval, long startTime, int value,
			List<EndUserTransaction> components) throws Exception {
		if (components.isEmpty()) {
			return;
		}
		Map<String, EndUserTransaction> merged = new LinkedHashMap<>();
		Long id = findRow(con, vmId, interval, TransactionDataType.END_USER, startTime, in -> readEndUser(in, merged));
		for (EndUserTransaction component : components) {
			merged.computeIfAbsent(component.getName(), EndUserTransaction::new)
					.add(component.getTransactionCount(), component.getTransactionDuration(), component.getCount(), component.getDuration());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
			out.writeInt(merged.size());
			for (EndUserTransaction t : merged.values()) {
				out.writeUTF(t.getName());
				out.writeLong(t.getTransactionCount());
				out.writeLong(t.getTransactionDuration());
				out.writeLong(t.getCount());
				out.writeLong(t.getDuration());
			}
		}
		writeRow(con, id, vmId, interval, TransactionDataType.END_USER, startTime, value, bytes.toByteArray());
	}

	private static void readEndUser(DataInputStream in, Map<String, EndUserTransaction> target) throws IOException {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			String name = in.readUTF();
			target.computeIfAbsent(name, EndUserTransaction::new).add(in.readLong(), in.readLong(), in.readLong(), in.readLong());
		}
	}

	private void writeRow(Connection con, Long id, long vmId, TransactionDataInterval interval, TransactionDataType type, long startTime, int value,
			byte[] content) throws SQLException {
		String sql = id == null
				? "INSERT INTO " + TABLE_NAME + " (rollup, version, content, vmId, dataInterval, dataType, startTime) VALUES (?, ?, ?, ?, ?, ?, ?)"
				: "UPDATE " + TABLE_NAME + " SET rollup=?, version=?, content=? WHERE id=?";
		try (PreparedStatement statement = con.prepareStatement(sql)) {
			statement.setInt(1, value);
			statement.setInt(2, StorageFormat.CURRENT_VERSION);
			statement.setBytes(3, content);
			if (id == null) {
				statement.setLong(4, vmId);
				statement.setInt(5, interval.ordinal());
				statement.setInt(6, type.ordinal());
				statement.setLong(7, startTime);
			} else {
				statement.setLong(4, id);
			}
			statement.executeUpdate();
		}
	}

	private interface ContentReader {
		void read(DataInputStream in) throws Exception;
	}

	/**
	 * Reads the row of the VM, interval, type and time, if there is one, and returns its id.
	 */
	private Long findRow(Connection con, long vmId, TransactionDataInterval interval, TransactionDataType type, long startTime,
			ContentReader reader) throws Exception {
		try (PreparedStatement select = con.prepareStatement("SELECT id, content FROM " + TABLE_NAME
				+ " WHERE vmId=? AND dataInterval=? AND dataType=? AND startTime=?")) {
			select.setLong(1, vmId);
			select.setInt(2, interval.ordinal());
			select.setInt(3, type.ordinal());
			select.setLong(4, startTime);
			try (ResultSet rs = select.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				try (DataInputStream in = new DataInputStream(new GZIPInputStream(rs.getBinaryStream(2)))) {
					reader.read(in);
				}
				return rs.getLong(1);
			}
		}
	}

	private Long readRow(Connection con, long vmId, TransactionDataInterval interval, TransactionDataType type, long startTime,
			TransactionTree target) throws Exception {
		try (PreparedStatement names = nameCache.prepareStatement(con)) {
			return findRow(con, vmId, interval, type, startTime, in -> readNode(in, target, names, true));
		}
	}

	/**
	 * Node layout: name id, transaction type id (-1 for none), policy id, time, count, call
	 * sites, payloads, children.
	 */
	private void writeNode(DataOutputStream out, TransactionTree node, IdAllocator allocator) throws IOException, SQLException {
		writeNameId(out, nameId(node.getName(), EntryKind.TRANSACTION, allocator));
		out.writeShort(node.getTransactionType() == null ? -1 : node.getTransactionType().getId());
		writeNameId(out, nameId(node.getPolicyTypeString(), EntryKind.POLICY, allocator));
		out.writeLong(node.getTime());
		out.writeLong(node.getCount());
		Set<TorrenexCallSite> callSites = node.getCallSites();
		out.writeInt(callSites == null ? 0 : callSites.size());
		if (callSites != null) {
			for (TorrenexCallSite site : callSites) {
				writeId(out, site.getId());
				writeId(out, site.getInstanceId());
			}
		}
		out.writeInt(node.getPayloadCount());
		for (Payload payload : node.getPayloads()) {
			out.writeInt(payload.getType());
			writeNameId(out, nameId(payload.getDescription(), EntryKind.PAYLOAD, allocator));
			writeNameId(out, nameId(payload.getServer(), EntryKind.SERVER_DESCRIPTION, allocator));
			out.writeLong(payload.getCount());
			out.writeLong(payload.getTime());
		}
		out.writeInt(node.getChildCount());
		for (TransactionTree child : node.<TransactionTree>children()) {
			writeNode(out, child, allocator);
		}
	}

	/**
	 * Adds the stored node to the target node and its children to the target's children.
	 */
	private void readNode(DataInputStream in, TransactionTree target, PreparedStatement names, boolean payloads) throws IOException, SQLException {
		// the root's own name, type and policy: the target keeps its own
		in.readLong();
		in.readShort();
		in.readLong();
		readValues(in, target, names, payloads);
	}

	private void readValues(DataInputStream in, TransactionTree target, PreparedStatement names, boolean payloads) throws IOException, SQLException {
		target.addTime(in.readLong());
		target.addCount(in.readLong());
		int siteCount = in.readInt();
		for (int i = 0; i < siteCount; i++) {
			target.addCallSite(new TorrenexCallSite(in.readLong(), in.readLong()));
		}
		int payloadCount = in.readInt();
		for (int i = 0; i < payloadCount; i++) {
			int type = in.readInt();
			long description = in.readLong();
			long server = in.readLong();
			long count = in.readLong();
			long time = in.readLong();
			if (payloads) {
				target.addPayload(new Payload().populate(type, resolve(description, names), count, time, resolve(server, names)));
			}
		}
		int childCount = in.readInt();
		for (int i = 0; i < childCount; i++) {
			String name = resolve(in.readLong(), names);
			short typeId = in.readShort();
			String policy = resolve(in.readLong(), names);
			TransactionTree child = target.getOrCreateChild(new TransactionTree(name, typeId < 0 ? null : TransactionType.fromId(typeId), policy));
			readValues(in, child, names, payloads);
		}
	}

	private String resolve(long id, PreparedStatement names) throws SQLException {
		return id <= 0 ? null : nameCache.resolveString(id, names);
	}

	private static void mergeInto(TransactionTree target, TransactionTree source) {
		target.addData(source);
		target.addCallSites(source.getCallSites());
		for (TransactionTree child : source.<TransactionTree>children()) {
			mergeInto(target.getOrCreateChild(child), child);
		}
	}

	// ---- queries

	/**
	 * The earliest ("MIN") or latest ("MAX") start time of a stored tree of the VM in [from, to);
	 * null if there is none.
	 */
	public Long findTime(String aggregate, long from, long to, TransactionDataInterval interval, TransactionDataType type, VM vm) {
		if (!"MIN".equals(aggregate) && !"MAX".equals(aggregate)) {
			throw new IllegalArgumentException(aggregate);
		}
		return query(ConnectionKind.DATA, new QueryTask<Long>("error finding transaction time") {
			@Override
			public Long call(Connection con) throws Exception {
				try (PreparedStatement select = con.prepareStatement("SELECT " + aggregate + "(startTime) FROM " + TABLE_NAME
						+ " WHERE vmId=? AND dataInterval=? AND dataType=? AND startTime>=? AND startTime<?")) {
					select.setLong(1, vm.getId());
					select.setInt(2, interval.ordinal());
					select.setInt(3, treeType(type).ordinal());
					select.setLong(4, from);
					select.setLong(5, to);
					try (ResultSet rs = select.executeQuery()) {
						if (rs.next()) {
							long time = rs.getLong(1);
							return rs.wasNull() ? null : time;
						}
						return null;
					}
				}
			}
		});
	}

	/**
	 * The latest stored tree of the VM at or before the time; an empty tree if there is none.
	 */
	public QueryResult loadLatest(long vmId, TransactionDataInterval interval, TransactionDataType type, long time) {
		QueryResult result = query(ConnectionKind.DATA, new QueryTask<QueryResult>("error loading transactions") {
			@Override
			public QueryResult call(Connection con) throws Exception {
				try (PreparedStatement select = con.prepareStatement("SELECT rollup, content FROM " + TABLE_NAME
						+ " WHERE vmId=? AND dataInterval=? AND dataType=? AND startTime<=? ORDER BY startTime DESC LIMIT 1");
						PreparedStatement names = nameCache.prepareStatement(con)) {
					select.setLong(1, vmId);
					select.setInt(2, interval.ordinal());
					select.setInt(3, treeType(type).ordinal());
					select.setLong(4, time);
					try (ResultSet rs = select.executeQuery()) {
						TransactionTree tree = new TransactionTree();
						if (!rs.next()) {
							return new QueryResult(tree, 0);
						}
						try (DataInputStream in = new DataInputStream(new GZIPInputStream(rs.getBinaryStream(2)))) {
							readNode(in, tree, names, true);
						}
						return new QueryResult(tree, rs.getInt(1));
					}
				}
			}
		});
		return result != null ? result : new QueryResult(new TransactionTree(), 0);
	}

	public void visitTrees(long vmId, TransactionDataInterval interval, TransactionDataType type, long start, long end, TreeVisitorBase visitor) {
		visit(Collections.singleton(vmId), interval, treeType(type), start, end, visitor);
	}

	/**
	 * The trees of the cursor's VM; for a group the trees of each of its VMs.
	 */
	public void visitTrees(TransactionCursorImpl cursor, boolean grouped, TreeVisitorBase visitor) {
		VM vm = cursor.getVm();
		Set<VM> vms = vm.isGroupNode() ? getGroupVms(cursor, vm.getQualifiedIdentifier()) : Collections.singleton(vm);
		visitVmTrees(vms, cursor, grouped, visitor);
	}

	public void visitVmTrees(Set<VM> vms, TransactionCursor cursor, boolean grouped, TreeVisitorBase visitor) {
		readTransactions(vms, cursor, grouped, visitor);
	}

	/**
	 * The trees of all VMs in the cursor's window.
	 */
	public void readAllTransactions(TransactionCursor cursor, boolean grouped, TreeVisitorBase visitor) {
		readTransactions(getGroupVms(cursor, VmIdentifier.ROOT_GROUP_IDENTIFIER), cursor, grouped, visitor);
	}

	/**
	 * The trees of the VMs in the cursor's window. Groups are read as stored when grouped, else
	 * each of their VMs is read.
	 */
	public void readTransactions(Set<VM> vms, TransactionCursor cursor, boolean grouped, TreeVisitorBase visitor) {
		Set<Long> ids = new HashSet<>();
		for (VM vm : vms) {
			if (vm.isGroupNode() && !grouped) {
				for (VM member : getGroupVms(cursor, vm.getQualifiedIdentifier())) {
					ids.add(member.getId());
				}
			} else {
				ids.add(vm.getId());
			}
		}
		long start = cursor.getStartTime();
		visit(ids, dataInterval(cursor), treeType(((TransactionCursorImpl) cursor).getDataType()), start, start + cursor.getInterval().getTimeExtent(), visitor);
	}

	/**
	 * The VMs in the group, not groups themselves, that stored trees in the cursor's window.
	 */
	public Set<VM> getGroupVms(TransactionCursor cursor, VmIdentifier group) {
		long start = cursor.getStartTime();
		TransactionDataInterval interval = dataInterval(cursor);
		Set<VM> vms = new HashSet<>();
		List<Long> ids = query(ConnectionKind.DATA, new QueryTask<List<Long>>("error reading transaction VMs", Collections.emptyList()) {
			@Override
			public List<Long> call(Connection con) throws Exception {
				List<Long> result = new ArrayList<>();
				try (PreparedStatement select = con.prepareStatement("SELECT DISTINCT vmId FROM " + TABLE_NAME
						+ " WHERE dataInterval=? AND startTime>=? AND startTime<?")) {
					select.setInt(1, interval.ordinal());
					select.setLong(2, start);
					select.setLong(3, start + cursor.getInterval().getTimeExtent());
					try (ResultSet rs = select.executeQuery()) {
						while (rs.next()) {
							result.add(rs.getLong(1));
						}
					}
				}
				return result;
			}
		});
		for (long id : ids) {
			VM vm = vmLookup.getVm(id);
			if (vm != null && !vm.isGroupNode() && vm.isIncluded(group)) {
				vms.add(vm);
			}
		}
		return vms;
	}

	/**
	 * The end-user transactions of the cursor's VM (for a group, of its VMs) in its window.
	 */
	public EndUserData getEndUserData(TransactionCursor cursor) {
		VM vm = cursor.getVm();
		Set<VM> vms = vm.isGroupNode() ? getGroupVms(cursor, vm.getQualifiedIdentifier()) : Collections.singleton(vm);
		long start = cursor.getStartTime();
		long length = cursor.getInterval().getTimeExtent();
		TransactionDataInterval interval = dataInterval(cursor);
		Map<String, EndUserTransaction> merged = new LinkedHashMap<>();
		Percentage percentage = new Percentage();
		long[] vmIds = vms.stream().filter(member -> member.getType() == VmType.POOLED).mapToLong(VM::getId).toArray();
		for (VM member : vms) {
			long covered = executeRows(Collections.singleton(member.getId()), interval, TransactionDataType.END_USER, start, start + length,
					(rs, in) -> readEndUser(in, merged));
			percentage.record(covered, length);
		}
		return new EndUserData(percentage.getMinPercentage(), percentage.getMaxPercentage(), vmIds, merged.values());
	}

	/**
	 * The VMs, not groups, whose trees are stored for intervals within the last range, with the
	 * start time of their latest tree.
	 */
	public List<Sample> readSamples(long from, long to, TransactionDataInterval interval) {
		return query(ConnectionKind.DATA, new QueryTask<List<Sample>>("error reading transaction samples", Collections.emptyList()) {
			@Override
			public List<Sample> call(Connection con) throws Exception {
				List<Sample> samples = new ArrayList<>();
				try (PreparedStatement select = con.prepareStatement("SELECT vmId, MAX(startTime) FROM " + TABLE_NAME
						+ " WHERE dataInterval=? AND startTime>=? AND startTime<? GROUP BY vmId")) {
					select.setInt(1, interval.ordinal());
					select.setLong(2, from);
					select.setLong(3, to);
					try (ResultSet rs = select.executeQuery()) {
						while (rs.next()) {
							VM vm = vmLookup.getVm(rs.getLong(1));
							if (vm != null && !vm.isGroupNode()) {
								samples.add(new Sample(rs.getLong(1), rs.getLong(2)));
							}
						}
					}
				}
				return samples;
			}
		});
	}

	private interface RowReader {
		void read(ResultSet rs, DataInputStream in) throws Exception;
	}

	/**
	 * Reads the rows of the VMs in [start, end), by VM and time; returns the time they cover.
	 */
	private long executeRows(Collection<Long> vmIds, TransactionDataInterval interval, TransactionDataType type, long start, long end,
			RowReader reader) {
		if (vmIds.isEmpty()) {
			return 0;
		}
		Long covered = query(ConnectionKind.DATA, new QueryTask<Long>("error reading transactions", 0L) {
			@Override
			public Long call(Connection con) throws Exception {
				long total = 0;
				try (PreparedStatement select = con.prepareStatement("SELECT vmId, startTime, rollup, content FROM " + TABLE_NAME
						+ " WHERE vmId IN (" + SqlDialect.placeholders(vmIds.size()) + ") AND dataInterval=? AND dataType=? AND startTime>=? AND startTime<?"
						+ " ORDER BY vmId, startTime")) {
					int index = 1;
					for (long id : vmIds) {
						select.setLong(index++, id);
					}
					select.setInt(index++, interval.ordinal());
					select.setInt(index++, type.ordinal());
					select.setLong(index++, start);
					select.setLong(index, end);
					try (ResultSet rs = select.executeQuery()) {
						while (rs.next()) {
							try (DataInputStream in = new DataInputStream(new GZIPInputStream(rs.getBinaryStream(4)))) {
								reader.read(rs, in);
							}
							total += interval.getMillis();
						}
					}
				}
				return total;
			}
		});
		return covered == null ? 0 : covered;
	}

	private void visit(Collection<Long> vmIds, TransactionDataInterval interval, TransactionDataType type, long start, long end, TreeVisitorBase visitor) {
		visitor.windowLength = end - start;
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error reading transactions") {
			@Override
			public void execute(Connection con) throws Exception {
				try (PreparedStatement names = nameCache.prepareStatement(con)) {
					for (long vmId : vmIds) {
						TransactionTree vmTree = visitor.getTree(vmId, (byte) 0);
						VM vm = vmLookup.getVm(vmId);
						VmIdConsumer pooledVms = vm != null && vm.getType() == VmType.POOLED ? visitor.getVmIdConsumer(vmId, (byte) 0) : null;
						visitor.coveredTime = 0;
						if (vmTree != null) {
							visitVm(con, names, vmId, vmTree, pooledVms, interval, type, start, end, visitor);
							visitor.percentage.record(visitor.coveredTime, visitor.windowLength);
						}
						visitor.finishVm(vmId, (byte) 0);
					}
				}
			}
		});
	}

	private void visitVm(Connection con, PreparedStatement names, long vmId, TransactionTree vmTree, VmIdConsumer pooledVms,
			TransactionDataInterval interval, TransactionDataType type, long start, long end, TreeVisitorBase visitor) throws Exception {
		try (PreparedStatement select = con.prepareStatement("SELECT startTime, rollup, content FROM " + TABLE_NAME
				+ " WHERE vmId=? AND dataInterval=? AND dataType=? AND startTime>=? AND startTime<? ORDER BY startTime")) {
			select.setLong(1, vmId);
			select.setInt(2, interval.ordinal());
			select.setInt(3, type.ordinal());
			select.setLong(4, start);
			select.setLong(5, end);
			try (ResultSet rs = select.executeQuery()) {
				while (rs.next()) {
					long time = rs.getLong(1);
					TransactionTree target = visitor.createTree(time, (byte) 0);
					if (target == null) {
						target = vmTree;
					}
					try (DataInputStream in = new DataInputStream(new GZIPInputStream(rs.getBinaryStream(3)))) {
						readNode(in, target, names, visitor.requiresFullTree());
					}
					if (pooledVms != null) {
						pooledVms.accept(vmId);
					}
					visitor.coveredTime += interval.getMillis();
					visitor.processTree(time, rs.getInt(2));
					visitor.finishTree(time, (byte) 0);
				}
			}
		}
	}

	private static TransactionDataInterval dataInterval(TransactionCursor cursor) {
		return TransactionDataInterval.getUsedIntervals(cursor.getInterval(), cursor.getVm().isGroupNode(), cursor.isLatest()).getLargeInterval();
	}

	/**
	 * End-user data have no trees; their cursors show the transaction trees.
	 */
	private static TransactionDataType treeType(TransactionDataType type) {
		return type == TransactionDataType.END_USER ? TransactionDataType.TRANSACTION : type;
	}
}
