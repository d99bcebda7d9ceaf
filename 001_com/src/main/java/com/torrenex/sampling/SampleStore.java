/*
 * Keeps sampled call trees, with their payloads, in one database table, storing each sample as a
 * gzip-compressed blob row and answering queries over those rows. On the write path, storeSample
 * calls writeSample, which uses SampleWriter to write the tree depth-first, then the payload
 * groups and an optional description, and inserts the blob with the current storage version. On
 * the read path, buildQuery filters rows by time range, transaction, policy event type and vm or
 * group, and loadSamples decodes each blob with readNode and readPayloads, merging all decoded
 * trees into one. Cursors step through samples ordered by startTime and then id through
 * findPosition. The dictionaryTable field is set in postConstruct, and every reader and writer
 * here depends on it.
 */
package com.torrenex.sampling;

import com.welneria.framework.lifecycle.Lifecycle;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.probe.Payload2;
import com.torrenex.agent.result.SampleRecord;
import com.torrenex.agent.serialization.ListStreams;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.serialization.StorageFormat;
import com.torrenex.agent.sampling.TreeNode.NodeVisitor;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleCursorImpl;
import com.torrenex.data.sampling.SampleCursorImpl.Position;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.sampling.SampleHistogramData.Entry;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.util.Direction;
import com.torrenex.util.SqlDialect;
import com.torrenex.util.TimeSlot;
import com.torrenex.callsite.BatchCounter;
import com.torrenex.callsite.DescriptionCache;
import com.torrenex.callsite.EntryKind;
import com.torrenex.callsite.TransactionTreeReader;
import com.torrenex.callsite.TreeNodeWriter;
import com.torrenex.callsite.IdAllocator;
import com.torrenex.core.service.SampleService;
import com.torrenex.diagnostics.ByteBuffer2;
import com.torrenex.diagnostics.DataRetention;
import com.torrenex.heap.service.AgentContext;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jooq.lambda.fi.util.function.CheckedBiConsumer;

@Singleton
public class SampleStore extends DatabaseAccess implements Lifecycle, SampleService {
	/**
	 * Used in every SQL statement here; also registered with DataRetention, which keys expiry on
	 * startTime.
	 */
	public static final String TABLE_NAME = "sampling_data";

	/**
	 * Names the column to match: vmIds are compared against groupId when group is true, and
	 * against vmId otherwise. A null filter means no vm restriction.
	 */
	private static class VmFilter {
		Set<Long> vmIds;
		boolean group;

		private VmFilter(Set<Long> vmIds, boolean group) {
			super();
			this.vmIds = vmIds;
			this.group = group;
		}
	}

	/**
	 * reads all stored samples and passes the vm id of each one to the consumer
	 */
	private class SampleLoader implements CheckedBiConsumer<Connection, VmIdConsumer> {
		@SuppressWarnings("resource")
		@Override
		public void accept(Connection connection, VmIdConsumer vmIdConsumer) throws Throwable {
			// Reused by readNode as the identity key for child lookup, so no key object is created
			// per node.
			CallTreeNode scratch = new CallTreeNode();
			final DescriptionCache nameCache = nameDictionaryProvider.getNameCache();
			try (final PreparedStatement insertStatement = dictionaryTable.prepareStatement(connection);
					final PreparedStatement nameInsertStatement = nameCache.prepareStatement(connection)) {
				final TransactionTreeReader.InlineStringTreeReader reader = new TransactionTreeReader.InlineStringTreeReader(insertStatement, dictionaryTable,
						nameInsertStatement, nameCache);
				List<Payload2> payloads = new ArrayList<>();
				try (PreparedStatement statement = connection
						.prepareStatement("SELECT content, version, nameId, vmId FROM " + TABLE_NAME + ";");) {
					try (ResultSet rs = statement.executeQuery();) {
						while (rs.next()) {
							// A fresh root for each row keeps the samples from merging into one
							// tree.
							CallTreeNode node = new CallTreeNode();
							payloads.clear();
							Blob blob = rs.getBlob(1);
							// Blob layout: call tree, base payloads, label count, then a label and
							// its payloads for each label. Any trailing description is left
							// unread.
							try (DataInputStream in = new DataInputStream(new GZIPInputStream(blob.getBinaryStream()))) {
								int version = rs.getInt(2);
								// read the call tree
								readNode(node, scratch, in, version, insertStatement, true);
								// read base payloads
								readPayloads(payloads, reader, in, version, null);
								// read labeled payloads
								int count = in.readInt();
								for (int i = 0; i < count; i++) {
									String label = in.readUTF();
									readPayloads(payloads, reader, in, version, label);
								}
							} catch (Exception e) {
								AgentContext.LOG.error("could not load sample data ", e);
							}
							blob.free();
							nameCache.resolveString(rs.getLong(3), nameInsertStatement);
							vmIdConsumer.accept(rs.getLong(4));
						}
					}
				}
			}
		}
	}

	@Inject
	AgentContext vmService;

	@Inject
	ConfigManager settingsProvider;

	@Inject
	NameDictionaryProvider nameDictionaryProvider;

	/**
	 * Assigned in postConstruct and null before then. Maps class and method strings to the int ids
	 * stored in the blobs.
	 */
	private BatchCounter dictionaryTable;

	@Override
	public void postConstruct() {
		// Creates the table, two indexes and the retention rule in one task. The query index
		// covers the transactionType, nameId and startTime filters that buildQuery adds. The time
		// index serves range-only queries such as retention and the histogram.
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error creating sampling tables") {

			@Override
			public void execute(Connection con) throws Exception {
				dictionaryTable = new BatchCounter(con, "sampling", ConnectionKind.DATA, new SampleLoader());

				try (Statement statement = con.createStatement()) {
					SqlDialect dialect = SqlDialect.getInstance();
					dialect.createTable(statement, TABLE_NAME + " (id BIGINT AUTO_INCREMENT PRIMARY KEY, transactionType TINYINT, nameId BIGINT, vmId BIGINT NOT NULL, groupId BIGINT NOT NULL, policyType TINYINT, startTime BIGINT NOT NULL, version INT, content LONGBLOB)");
					dialect.createIndexIfMissing(statement, "sampling_data_query", TABLE_NAME, "transactionType", "nameId", "startTime");
					dialect.createIndexIfMissing(statement, "sampling_data_time", TABLE_NAME, "startTime");
				}

				DataRetention.register(TABLE_NAME, "startTime", new DataRetention.RetentionProvider() {
					@Override
					public int getRetentionDays() {
						// Read on each call, so a change to the configured sample days takes
						// effect without re-registering.
						return settingsProvider.getGlobalConfig(false).getSampleDays();
					}
				});
			}
		});
	}

	/**
	 * group must be non-null, since its id goes into the NOT NULL groupId column. Errors are
	 * handled by executeTaskSafely under the given message.
	 */
	public void storeSample(VM vm, VM group, SampleRecord record) {
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error storing sample for " + vm.getVerbose()) {

			@Override
			public void execute(Connection con) throws Exception {
				writeSample(con, vm.getId(), group.getId(), record);
			}
		});
	}

	@Override
	public SampleData getSampleData(SampleCursor cursor) {
		SampleCursorImpl impl = (SampleCursorImpl) cursor;
		final SampleData data = new SampleData();
		if (impl.isDataAvailable()) {
			executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error getting sample data") {

				@Override
				public void execute(Connection con) throws Exception {
					loadSamples(data.getTree(), con, impl, impl.getPosition().getTime(), impl.getPosition().getTime(), impl.getPosition().getId(), data);
				}
			});
		}
		// In postVisit each node adds its time to its parent, so a parent's time includes its
		// descendants before it is added higher up.
		data.getTree().visit(new TreeAggregator());
		return data;
	}

	@Override
	public SampleCursor filterSamples(SampleCursor cursor, final Direction direction) {
		final SampleCursorImpl impl = (SampleCursorImpl) cursor;
		final SampleCursorImpl result = new SampleCursorImpl(impl);
		if (direction == Direction.CURRENT) {
			result.setPosition(impl.getPosition());
		} else {
			if (impl.isDataAvailable()) {
				executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error getting next sample cursor") {

					@Override
					public void execute(Connection con) throws Exception {
						Position position = findPosition(con, impl, impl.getPosition().getTime(), impl.getPosition().getId(), direction == Direction.NEXT);
						result.setPosition(position);
					}
				});
			} else {
				// if we are searching the oldest, we need this special handling
				// since we do not have anything to start from (-inf)
				if (direction == Direction.NEXT) {
					executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error getting oldest cursor") {

						@Override
						public void execute(Connection con) throws Exception {
							Position position = findPosition(con, impl, 0, null, true);
							// An id of -1 is findPosition's "nothing found" marker; the cursor is
							// then left unpositioned.
							if (position.getId() != -1l) {
								result.setPosition(position);
							}
						}
					});

				}
			}
		}
		return result.checkUnavailable();
	}

	@Override
	public SampleCursor createSampleCursor(TransactionInfo transaction, final PolicyEventType type, VM vm, final long time, final TransactionTreeInterval interval) {
		if (vm == null) {
			vm = vmService.getDefaultVm();
		}
		final SampleCursorImpl cursor = new SampleCursorImpl(transaction.getName(), transaction.getType(), type, vm);

		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error getting sample cursor") {

			@Override
			public void execute(Connection con) throws Exception {
				cursor.setPosition(findClosestPosition(con, cursor, time, interval));
			}
		});
		return cursor.checkUnavailable();
	}

	/**
	 * @param vm
	 *            vm to filter
	 * @return filter settings, null for all, one vm or a group of vms
	 */
	private VmFilter buildVmFilter(VM vm) {
		if (vm.isGroupNode()) {
			// An empty hierarchy path marks the root group, and a null filter applies no vm
			// condition at all.
			if (vm.getHierarchyPath().equals("")) {
				// root
				return null;
			}
			Set<Long> vmIds = new HashSet<>();
			for (VM vmInGroup : vmService.getVmsInGroup(vm)) {
				vmIds.add(vmInGroup.getId());
			}
			return new VmFilter(vmIds, true);
		} else {
			return new VmFilter(Collections.singleton(vm.getId()), false);
		}
	}

	/**
	 * Takes the latest sample at or before time. If there is no interval, or that sample is older
	 * than time minus the interval extent, it also finds the earliest sample at or after time and
	 * returns the nearer of the two; ties go to the later one. Example: time 1000, prev 700, next
	 * 1200 gives 300 < 200, which is false, so next is returned. A missing next has time
	 * Long.MAX_VALUE and loses the comparison.
	 */
	private Position findClosestPosition(Connection con, SampleCursorImpl cursor, long time, TransactionTreeInterval interval) throws SQLException {
		Position prev = findPosition(con, cursor, time, null, false);
		if (interval == null || prev.getTime() < time - interval.getTimeExtent()) {
			Position next = findPosition(con, cursor, time, null, true);
			if (time - prev.getTime() < next.getTime() - time) {
				return prev;
			} else {
				return next;
			}
		} else {
			return prev;
		}
	}

	@SuppressWarnings("resource")
	@NotNull
	private Position findPosition(Connection con, SampleCursorImpl cursor, long time, Long id, boolean later) throws SQLException {
		Position position = new Position(-1, later ? Long.MAX_VALUE : 0);
		String direction = later ? "ASC" : "DESC";
		try (PreparedStatement statement = buildQuery(con, cursor.getTransactionName(), cursor.getTransactionType(), cursor.getPolicyEventType(),
				later ? time : 0, later ? System.currentTimeMillis() : time, buildVmFilter(cursor.getVm()), "id, startTime, vmId",
				" ORDER BY startTime " + direction + ", id " + direction);
				ResultSet set = statement.executeQuery();) {
			boolean skipOne = id == null;
			while (set.next()) {

				long nextId = set.getLong(1);
				long nextTime = set.getLong(2);
				if ((nextTime != time) || skipOne) {

					position.setTime(nextTime);
					position.setId(nextId);
					break;
				} else {
					skipOne = (nextId == id);
				}
			}
		}
		return position;
	}

	/**
	 * Merges the tree of every matching row into tree, summing times on identical call paths.
	 * Payloads and the detail are read only when data is non-null. Returns the number of rows
	 * decoded without error, and getSampleRange divides by that count.
	 */
	private int loadSamples(CallTreeNode tree, Connection con, SampleCursorImpl cursor, long startTime, long stopTime, Long selectedId, SampleData data)
			throws SQLException {
		try (PreparedStatement statement = buildQuery(con, cursor.getTransactionName(), cursor.getTransactionType(), cursor.getPolicyEventType(), startTime, stopTime,
				buildVmFilter(cursor.getVm()), "content, version, vmId", selectedId != null ? " AND id=?" : "")) {
			if (selectedId != null) {
				// The suffix's id placeholder comes after all filter placeholders, so the
				// parameter count is its index.
				statement.setLong(statement.getParameterMetaData().getParameterCount(), selectedId);
			}
			int counter = 0;
			CallTreeNode scratch = new CallTreeNode();
			try (final PreparedStatement insertStatement = dictionaryTable.prepareStatement(con);
					final PreparedStatement nameInsertStatement = nameDictionaryProvider.getNameCache().prepareStatement(con);) {
				final TransactionTreeReader.InlineStringTreeReader reader = new TransactionTreeReader.InlineStringTreeReader(insertStatement, dictionaryTable,
						nameInsertStatement, nameDictionaryProvider.getNameCache());
				try (ResultSet resultSet = statement.executeQuery();) {
					while (resultSet.next()) {
						Blob blob = resultSet.getBlob(1);
						try (DataInputStream in = new DataInputStream(new GZIPInputStream(blob.getBinaryStream()))) {
							int version = resultSet.getInt(2);
							// read the call tree
							readNode(tree, scratch, in, version, insertStatement, true);
							if (data != null) {
								// read base payloads
								readPayloads(data.getPayloads(), reader, in, version, null);
								// read labeled payloads
								int count = in.readInt();
								for (int i = 0; i < count; i++) {
									String label = in.readUTF();
									readPayloads(data.getPayloads(), reader, in, version, label);
								}
								// Only blobs of version V4 or later carry the description written
								// by writeRecord. With several rows, the last row's value wins.
								if (ProtocolVersion.V4.supports(version)) {
									data.setTransactionDetail(ListStreams.readOptionalUTF(in));
								}
							}
							counter++;
						} catch (Exception e) {
							AgentContext.LOG.error("could not load sample data ", e);
						}
						blob.free();
					}
				}
			}
			return counter;
		}
	}

	/**
	 * Reads a count and then that many payload nodes. Null nodes are dropped after being read, so
	 * the stream stays aligned. Each kept payload is tagged with its label, which is null for the
	 * base group.
	 */
	private void readPayloads(Collection<Payload2> payloads, TransactionTreeReader.InlineStringTreeReader reader, DataInputStream in, int version, String label)
			throws IOException, SQLException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			Payload2 payload = (Payload2) reader.readNode(in, version);
			if (payload != null) {
				payload.setVm(label);
				payloads.add(payload);
			}
		}
	}

	/**
	 * Placeholders are appended in the same order as the values bound below: start, end, type and
	 * name, policy, then vm ids. Both time bounds are inclusive, and getSampleHistogram rebinds
	 * them as parameters 1 and 2. transactionType is used only when transactionName is non-null.
	 * The caller closes the returned statement.
	 */
	private PreparedStatement buildQuery(Connection con, String transactionName, TransactionType transactionType, PolicyEventType policyEventType, long startTime,
			long endTime, VmFilter vmFilter, String select, String suffix) throws SQLException {
		String sql = "SELECT " + select + " FROM " + TABLE_NAME + " WHERE startTime>=? AND startTime<=?";
		if (transactionName != null) {
			sql += " AND transactionType=? AND nameId=?";
		}
		if (policyEventType != null) {
			sql += " AND policyType=?";
		}
		if (vmFilter != null) {
			if (vmFilter.group) {
				sql += " AND groupId IN (";
			} else {
				sql += " AND vmId IN (";
			}
			// The placeholder count equals the set size, and the loop below binds the same set's
			// ids in its iteration order.
			sql += SqlDialect.placeholders(vmFilter.vmIds.size());
			sql += ")";
		}
		PreparedStatement statement = con.prepareStatement(sql + suffix);
		int index = 1;
		statement.setLong(index++, startTime);
		statement.setLong(index++, endTime);
		if (transactionName != null) {
			statement.setShort(index++, transactionType.getId());
			DescriptionCache nameCache = nameDictionaryProvider.getNameCache();
			try (IdAllocator allocator = nameCache.openIdAllocator(con)) {
				statement.setLong(index++, nameCache.lookupId(transactionName, EntryKind.TRANSACTION, allocator));
			}
		}
		if (policyEventType != null) {
			statement.setByte(index++, policyEventType.getSamplingIdentifier());
		}
		if (vmFilter != null) {
			for (Long vmId : vmFilter.vmIds) {
				statement.setLong(index++, vmId);
			}
		}
		return statement;
	}

	/**
	 * Writes the tree and then the record into one gzip-compressed buffer. Call order: visit the
	 * tree, then writeRecord, then toByteArray or size. Those two close the gzip stream so its
	 * trailer is written, and output is null afterwards.
	 */
	private class SampleWriter implements NodeVisitor<CallTreeNode> {
		private final ByteBuffer2 buffer = new ByteBuffer2();
		private DataOutputStream output;
		private final IdAllocator allocator;
		private final TreeNodeWriter.InlinePayloadTreeWriter payloadWriter;

		protected SampleWriter(IdAllocator allocator, IdAllocator nameAllocator) {
			this.allocator = allocator;
			this.payloadWriter = new TreeNodeWriter.InlinePayloadTreeWriter(allocator, dictionaryTable, nameAllocator, nameDictionaryProvider.getNameCache());
			try {
				output = new DataOutputStream(new GZIPOutputStream(buffer));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * writes the identity and the time of the node and the number of its children
		 * 
		 * @param node
		 *            node to write
		 * @throws Exception
		 */
		@Override
		public boolean preVisit(CallTreeNode node) throws Exception {
			// Per-node layout read back by readNode: class id, method id, line, time, child count.
			// Because preVisit runs before a node's children, the children's records follow it
			// directly.
			output.writeInt(dictionaryTable.findOrInsertIdAsInt(node.getClassName(), allocator));
			output.writeInt(dictionaryTable.findOrInsertIdAsInt(node.getMethodName(), allocator));
			output.writeInt(node.getLine());
			output.writeLong(node.getTime());
			output.writeInt(node.getChildCount());
			output.flush();
			return true;
		}

		@Override
		public void postVisit(CallTreeNode node) throws Exception {
			finishNode(node);
		}

		public void finishNode(CallTreeNode node) throws Exception {
			// nothing to do
		}

		/**
		 * closeOutput does nothing once output is null, so writeSample can call toByteArray and
		 * then size and get the full compressed length from both.
		 */
		public byte[] toByteArray() {
			closeOutput();
			return buffer.toByteArray();
		}

		private void closeOutput() {
			try {
				if (output != null) {
					output.close();
					output = null;
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public int size() {
			closeOutput();
			return buffer.size();
		}

		@SuppressWarnings("resource")
		public void writeRecord(SampleRecord record) throws SQLException {
			try {
				writePayloads(record.getPayloads(null));
				Set<String> payloadNames = record.getPayloadKeys();
				output.writeInt(payloadNames.size());
				for (String name : payloadNames) {
					output.writeUTF(name);
					writePayloads(record.getPayloads(name));
				}
				ListStreams.writeOptionalUTF(output, record.getDescription());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		private void writePayloads(Set<Payload> payloads) throws IOException, SQLException {
			output.writeInt(payloads.size());
			for (Payload payload : payloads) {
				payloadWriter.writeNode(output, payload);
			}
		}
	}

	/**
	 * Auto-commit is turned off so that id assignments made through the allocators on this
	 * connection and the sample insert go into a single commit. The original auto-commit setting
	 * is restored in finally, even when writing fails.
	 */
	private void writeSample(Connection con, long vmId, long groupId, SampleRecord record) throws SQLException {
		boolean autoCommit = con.getAutoCommit();
		con.setAutoCommit(false);
		try {
			DescriptionCache nameCache = nameDictionaryProvider.getNameCache();
			try (IdAllocator allocator = dictionaryTable.openIdAllocator(con); IdAllocator nameAllocator = nameCache.openIdAllocator(con)) {
				SampleWriter writer = new SampleWriter(allocator, nameAllocator);
				record.getMetrics().visit(writer);
				writer.writeRecord(record);
				try (PreparedStatement insertStatement = con.prepareStatement("INSERT INTO " + TABLE_NAME + "(transactionType, nameId, vmId, groupId, policyType, startTime, content, version) VALUES (?,?,?,?,?,?,?,"
						+ StorageFormat.CURRENT_VERSION + ")")) {
					// The record index is narrowed to short to fill the TINYINT transactionType
					// column.
					insertStatement.setShort(1, (short) record.getIndex());
					insertStatement.setLong(2, nameCache.findOrInsertId(record.getTransactionName(), EntryKind.TRANSACTION, nameAllocator));
					insertStatement.setLong(3, vmId);
					insertStatement.setLong(4, groupId);
					insertStatement.setByte(5, record.getEventType().getSamplingIdentifier());
					insertStatement.setLong(6, record.getStartTime());
					insertStatement.setBinaryStream(7, new ByteArrayInputStream(writer.toByteArray(), 0, writer.size()), writer.size());
					insertStatement.execute();
				}
			}
			con.commit();
		} finally {
			try {
				con.setAutoCommit(autoCommit);
			} catch (SQLException e) {
				AgentContext.LOG.error("could not reset auto commit", e);
			}
		}
	}

	/**
	 * Deletes by groupId only for the group nodes in the list and ignores plain vms;
	 * deleteVmSamples below does the reverse. One statement is reused for all deletes.
	 */
	public void deleteGroupSamples(Connection con, List<VM> vms) throws SQLException {
		try (PreparedStatement deleteGroupsStatement = con.prepareStatement("DELETE FROM " + TABLE_NAME + " WHERE groupId = ?")) {
			for (VM vm : vms) {
				if (vm.isGroupNode()) {
					deleteGroupsStatement.setLong(1, vm.getId());
					deleteGroupsStatement.execute();
				}
			}
		}
	}

	public void deleteVmSamples(Connection con, List<VM> vms) throws SQLException {
		try (PreparedStatement deleteVmsStatement = con.prepareStatement("DELETE FROM " + TABLE_NAME + " WHERE vmId = ?")) {
			for (VM vm : vms) {
				if (!vm.isGroupNode()) {
					deleteVmsStatement.setLong(1, vm.getId());
					deleteVmsStatement.execute();
				}
			}
		}
	}

	@Override
	public Set<TransactionInfo> findTransactions(VM vm, final long minTimeStamp, final PolicyEventType type) {
		if (vm == null) {
			vm = vmService.getDefaultVm();
		}
		final VmFilter vmFilter = buildVmFilter(vm);
		final Set<TransactionInfo> names = new HashSet<>();
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error getting sample names") {

			@SuppressWarnings("resource")
			@Override
			public void execute(Connection con) throws Exception {
				DescriptionCache nameCache = nameDictionaryProvider.getNameCache();
				try (final PreparedStatement nameStatement = nameCache.prepareStatement(con);
						PreparedStatement statement = buildQuery(con, null, null, type, minTimeStamp, System.currentTimeMillis(), vmFilter,
								"transactionType, nameId", " GROUP BY transactionType, nameId");
						ResultSet resultSet = statement.executeQuery();) {
					while (resultSet.next()) {
						String name = nameCache.resolveString(resultSet.getLong(2), nameStatement);
						if (name != null && !name.equals("<unknown>")) {
							TransactionType transactionType = TransactionType.fromId(resultSet.getInt(1));
							if (transactionType != null) {
								names.add(new TransactionInfo(name, transactionType));
							}
						}
					}
				}
			}
		});
		return names;
	}

	@Override
	public CallTreeNode getSampleRange(SampleCursor cursor, final long startTime, final long stopTime) {
		final SampleCursorImpl impl = (SampleCursorImpl) cursor;
		final CallTreeNode tree = new CallTreeNode();
		int count = 0;
		// if no data is available we simply return the new root
		if (impl.isDataAvailable()) {
			count = query(ConnectionKind.DATA,
					new QueryTask<Integer>("error getting average sample data", 0) {
						@Override
						public Integer call(Connection con) throws Exception {
							return loadSamples(tree, con, impl, startTime, stopTime, null, null);
						}
					});
		}
		if (count > 0) {
			// we divide by count to get the average
			final int divisor = count;
			tree.visit(new NodeVisitor<CallTreeNode>() {
				@Override
				public boolean preVisit(CallTreeNode node) throws Exception {
					return divideTime(node);
				}

				@Override
				public void postVisit(CallTreeNode node) throws Exception {
					finishNode(node);
				}

				private boolean divideTime(CallTreeNode node) throws Exception {
					node.setTime(node.getTime() / divisor);
					return true;
				}

				public void finishNode(CallTreeNode node) throws Exception {

				}

			});
		}
		tree.visit(new TreeAggregator());
		return tree;
	}

	@Override
	public SampleHistogramData getSampleHistogram(SampleCursor cursor) {
		final SampleCursorImpl impl = (SampleCursorImpl) cursor;

		final TimeSlot.Interval2 interval = TimeSlot.Interval2.HOUR;
		final SampleHistogramData histogram = new SampleHistogramData(interval);

		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error getting sampling histogram data") {

			@SuppressWarnings("resource")
			@Override
			public void execute(Connection con) throws Exception {
				try (PreparedStatement statement = buildQuery(con, impl.getTransactionName(), impl.getTransactionType(), impl.getPolicyEventType(), 0, 0,
						buildVmFilter(impl.getVm()), "COUNT(*)", "")) {
					long tomorrow = System.currentTimeMillis() + 1;
					// Forcing long arithmetic avoids int overflow: 25 days is 2,160,000,000 ms,
					// which exceeds Integer.MAX_VALUE (2,147,483,647).
					long startSlot = new TimeSlot(tomorrow - (settingsProvider.getGlobalConfig(false).getSampleDays() * 24l * 60l * 60l * 1000l)).floorTo(interval);

					for (long slotTime = startSlot; slotTime < tomorrow; slotTime += interval.getMillis()) {
						// Subtracting 1 ms keeps the inclusive bounds from overlapping the next
						// slot. tomorrow is now + 1, so the last slot ends at now.
						long endSlotTime = Math.min(tomorrow, slotTime + interval.getMillis()) - 1;
						statement.setLong(1, slotTime);
						statement.setLong(2, endSlotTime);
						try (ResultSet set = statement.executeQuery()) {
							if (set.next()) {
								final int count = set.getInt(1);
								if (count > 0) {
									histogram.getEntries().add(new Entry(slotTime, endSlotTime, count));
								}
							}
						}
					}
				}
			}
		});
		return histogram;
	}

	private static class TreeAggregator implements NodeVisitor<CallTreeNode> {
		@Override
		public boolean preVisit(CallTreeNode node) throws Exception {
			return enterNode(node);
		}

		@Override
		public void postVisit(CallTreeNode node) throws Exception {
			leaveNode(node);
		}

		public boolean enterNode(CallTreeNode node) throws Exception {
			return true;
		}

		public void leaveNode(CallTreeNode node) throws Exception {
			// add the time of the node to its parent, except for remote vm nodes
			if (node.getParent() != null && !".remote_vm".equals(node.getClassName())) {
				((CallTreeNode) node.getParent()).addTime(node.getTime());
			}
		}
	}

	/**
	 * Reads one node record and then, recursively, its children, depth-first. For the root record
	 * the identity is read but dropped, and its time goes into the supplied root. Other records
	 * merge into the child with the same class, method and line, adding to its time, so loading
	 * several samples accumulates totals.
	 */
	private CallTreeNode readNode(CallTreeNode root, CallTreeNode scratch, DataInputStream in, int version, PreparedStatement insertStatement, boolean isRoot)
			throws IOException, SQLException {
		String className = dictionaryTable.resolveString(in.readInt(), insertStatement);
		String methodName = dictionaryTable.resolveString(in.readInt(), insertStatement);
		int line = in.readInt();
		long time = in.readLong();
		CallTreeNode node;
		if (isRoot) {
			node = root;
		} else {
			node = (CallTreeNode) root.getOrCreateChild(scratch.withIdentity(className, methodName, line));
		}
		if (node != null) {
			node.addTime(time);
		}
		for (int i = in.readInt(); i > 0; i--) {
			readNode(node, scratch, in, version, insertStatement, false);
		}
		return node;
	}
}
