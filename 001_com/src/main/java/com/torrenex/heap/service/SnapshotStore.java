/*
 * Stores serialized heap snapshots for VMs in one database table and answers time-based questions
 * about them. postConstruct must run first: it creates the table and its indexes, builds the
 * BatchCounter used for name ids, and registers the table for age-based cleanup on snapshotTime.
 * Snapshots are gzip-compressed into memory on save and decoded on load according to the stored
 * format version, after which ids in the data can be resolved back to names. Rows are matched by
 * vmId for ordinary VMs and by parentId for group nodes. Most methods run their SQL through query
 * or executeTaskSafely on the DATA connection, while the two delete-by-VM methods use a connection
 * the caller supplies.
 */
package com.torrenex.heap.service;

import com.welneria.framework.lifecycle.Lifecycle;
import com.google.inject.Inject;
import com.torrenex.analysis.heap.HeapReader;
import com.google.inject.Singleton;
import com.torrenex.agent.serialization.StorageFormat;
import com.torrenex.data.snapshot.DataWithNames;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotAvailableState;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.StorableData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.diagnostics.ByteBuffer2;
import com.torrenex.diagnostics.DataRetention;
import com.torrenex.callsite.BatchCounter;
import com.torrenex.callsite.IdAllocator;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.util.Direction;
import com.torrenex.util.SqlDialect;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@Singleton
public class SnapshotStore extends DatabaseAccess implements Lifecycle, HeapReader {

	public static final String TABLE_NAME = "snapshot";
	@Inject
	private AgentContext vmRepository;
	@Inject
	private ConfigManager settings;


	/**
	 * Assigned only inside postConstruct's task, so the name resolution in loadSnapshot and
	 * openConnection both depend on that task having run.
	 */
	private BatchCounter snapshotTable;
	@Override
	public void postConstruct() {

		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error creating snapshot table") {
			@Override
			public void execute(Connection connection) throws Exception {
				Statement st = connection.createStatement();
				
				snapshotTable = new BatchCounter(connection, TABLE_NAME, ConnectionKind.DATA, null);

				SqlDialect dialect = SqlDialect.getInstance();
				// parentId holds the group target's id, type holds SnapshotType.getDatabaseId(),
				// and version records the StorageFormat version in force at write time, which
				// loadSnapshot later uses to choose how to decode data.
				dialect.createTable(st, TABLE_NAME + " (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, "
					+ "vmId BIGINT NOT NULL, parentId BIGINT NOT NULL, type TINYINT NOT NULL, snapshotTime BIGINT NOT NULL, "
					+ "periodic BOOL NOT NULL, data LONGBLOB, version INT NOT NULL)");
				// The indexes follow the query shapes: a time range with vmId and type, vmId and
				// type alone for existence checks and per-VM deletes, and a time range with
				// parentId for group queries.
				dialect.createIndexIfMissing(st, TABLE_NAME + "_query", TABLE_NAME, "snapshotTime", "vmId", "type");
				dialect.createIndexIfMissing(st, TABLE_NAME + "_vm", TABLE_NAME, "vmId", "type");
				dialect.createIndexIfMissing(st, TABLE_NAME + "_parent_query", TABLE_NAME, "snapshotTime", "parentId", "type");
				st.close();
				
				// The retention days are read from the global config each time the provider is
				// asked, so a changed heap-days setting applies without registering again.
				DataRetention.register(TABLE_NAME, "snapshotTime", new DataRetention.RetentionProvider() {
					@Override
					public int getRetentionDays() {
						return settings.getGlobalConfig(false).getHeapDays();
					}
				});
			}
		});
	}





	/**
	 * Stores vm's id as vmId and groupTarget's id as parentId, together with the current storage
	 * version. Returns null if the insert produced no generated key.
	 */
	public Snapshot saveSnapshot(final VM vm, final VM groupTarget, final SnapshotType type, final long timestamp, final boolean periodic,
			final StorableData snapshot) {
		return query(ConnectionKind.DATA, new QueryTask<Snapshot>("could not save snapshot " + type.getDataClass().getName()) {
			@Override
			public Snapshot call(Connection con) throws Exception {
				ByteBuffer2 buffer = new ByteBuffer2();
				// Closing the gzip stream at the end of this block writes the gzip trailer before
				// the buffer is read below; reading it inside the block would store truncated
				// data.
				try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(buffer))) {
					snapshot.store(out);
				}
				Long id = null;
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + TABLE_NAME + "(vmId, parentId, type, snapshotTime, periodic, data" +
					", version) VALUES (?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
					ps.setLong(1, vm.getId());
					ps.setLong(2, groupTarget.getId());
					ps.setByte(3, type.getDatabaseId());
					ps.setLong(4, timestamp);
					ps.setBoolean(5, periodic);
					// The stream and the declared length both cover exactly buffer.size() bytes of
					// the array returned by getBuffer.
					ps.setBinaryStream(6, new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.size()), buffer.size());
					ps.setInt(7, StorageFormat.CURRENT_VERSION);
					ps.execute();
					try (ResultSet rs = ps.getGeneratedKeys()) {
						if (rs.next()) {
							id = rs.getLong(1);
						}
					}
				}
				return id == null ? null : new Snapshot(id, vm, type, periodic, timestamp);
			}
		});
	}

	/**
	 * Creates an instance of the type's data class through its no-arg constructor and fills it
	 * from the stored bytes. A missing row yields null, and so does any failure while creating or
	 * reading the instance, because that failure is logged and swallowed.
	 */
	public StorableData loadSnapshot(final Snapshot snapshot) {
		return query(ConnectionKind.DATA, new QueryTask<StorableData>() {
			@Override
			public StorableData call(Connection con) throws Exception {
				StorableData result = null;
				try (PreparedStatement ps = con.prepareStatement("SELECT data, version FROM " + TABLE_NAME + " WHERE id=?")) {
					ps.setLong(1, snapshot.getId());
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							Blob blob = rs.getBlob(1);
							try {
								result = (StorableData) snapshot.getType().getDataClass().newInstance();
								int version = rs.getInt(2);
								// data written from version 5 on is gzip-compressed
								try (DataInputStream is = new DataInputStream(version >= 5 ? new GZIPInputStream(blob.getBinaryStream())
										: blob.getBinaryStream())) {
									result.load(is, version);
								}
							} catch (Exception e) {
								AgentContext.LOG.error("could not load snapshot " + snapshot.getType().getDataClass(), e);
								result = null;
							}
							// Reached whether or not loading succeeded, because the catch above
							// does not rethrow.
							blob.free();
						}
					}
				}
				// A null result fails this check and is returned as is. Otherwise one prepared
				// statement is shared by every id-to-name lookup in addNames and closed
				// afterwards.
				if (result instanceof DataWithNames) {
					try (PreparedStatement ps = snapshotTable.prepareStatement(con)) {
						((DataWithNames) result).addNames(id -> snapshotTable.resolveString(id, ps));
					}
				}
				return result;
			}
		});
	}

	/**
	 * Deletes by vmId and skips group nodes, whose snapshots are stored under parentId and are
	 * removed by deleteByParent. Uses the caller's connection and leaves transaction handling to
	 * the caller.
	 */
	public void deleteByVm(Connection con, List<VM> vms) throws SQLException {
		PreparedStatement ps = con.prepareStatement("DELETE FROM " + TABLE_NAME + " WHERE vmId=?");
		for (VM vm : vms) {
			if (!vm.isGroupNode()) {
				ps.setLong(1, vm.getId());
				ps.execute();
			}
		}
		ps.close();
	}

	/**
	 * Counterpart of deleteByVm: only group nodes are handled, matched on parentId, which removes
	 * every snapshot saved with that group as its target.
	 */
	public void deleteByParent(Connection con, List<VM> vms) throws SQLException {
		PreparedStatement ps = con.prepareStatement("DELETE FROM " + TABLE_NAME + " WHERE parentId=?");
		for (VM vm : vms) {
			if (vm.isGroupNode()) {
				ps.setLong(1, vm.getId());
				ps.execute();
			}
		}
		ps.close();
	}
	

	/**
	 * Snapshots with a null id are skipped, so a mixed collection deletes only the rows that have
	 * ids.
	 */
	public void deleteSnapshots(final Collection<Snapshot> snapshots) throws RemoteException {
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask() {
			@Override
			public void execute(Connection con) throws Exception {
				PreparedStatement ps = con.prepareStatement("DELETE FROM " + TABLE_NAME + " WHERE id=?");
				for (Snapshot snapshot : snapshots) {
					if (snapshot.getId() != null) {
						ps.setLong(1, snapshot.getId());
						ps.execute();
					}
				}
				ps.close();
			}
		});
	}


	/**
	 * Selects only periodic rows whose snapshotTime is inside the inclusive range [from, to], in
	 * ascending time order, for a single vmId.
	 */
	public LinkedHashMap<Long, Snapshot> getPeriodicSnapshots(final VM vm, final SnapshotType type, final long from, final long to) {
		final List<Snapshot> result = new ArrayList<>();
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask() {
			@Override
			public void execute(Connection con) throws Exception {
				try (PreparedStatement ps = con.prepareStatement("SELECT id, snapshotTime FROM " + TABLE_NAME
					+ " WHERE snapshotTime>=? and snapshotTime<=? and vmId=? and type=? and periodic=true order by snapshotTime")) {
					ps.setLong(1, from);
					ps.setLong(2, to);
					ps.setLong(3, vm.getId());
					ps.setByte(4, type.getDatabaseId());
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							result.add(new Snapshot(rs.getLong("id"), vm, type, true, rs.getLong("snapshotTime")));
						}
					}
				}
			}
		});
		// The LinkedHashMap keeps ascending order. When two rows share a timestamp, the later row
		// replaces the earlier one's value in the earlier position; for example, rows at 100, 200,
		// 200 give two entries, with the second 200 row under key 200.
		LinkedHashMap<Long, Snapshot> snapshots = new LinkedHashMap<>();
		for (Snapshot snapshot : result) {
			snapshots.put(snapshot.getTimestamp(), snapshot);
		}
		return snapshots;
	}

	/**
	 * A timestamp of 0 means no current position: previous then reports whether any snapshot of
	 * this type exists for the VM, and next stays false. Otherwise each side is checked with its
	 * own existence query.
	 */
	public SnapshotAvailableState getAvailableState(final VM vm, final SnapshotType type, final long timestamp) {
		return query(ConnectionKind.DATA, new QueryTask<SnapshotAvailableState>("could not get snapshot available state", new SnapshotAvailableState(false, false)) {
			@Override
			public SnapshotAvailableState call(Connection con) throws Exception {
				boolean previous = false;
				boolean next = false;
				if (timestamp == 0) {
					try (PreparedStatement ps = con.prepareStatement("SELECT EXISTS(SELECT 1 FROM " + TABLE_NAME + " WHERE vmId=? and type=?)")) {
						ps.setLong(1, vm.getId());
						ps.setByte(2, type.getDatabaseId());
						try (ResultSet rs = ps.executeQuery()) {
							if (rs.next()) {
								previous = rs.getBoolean(1);
							}
						}
					}
				} else {
					previous = existsRelativeTo(con, vm, type, timestamp, Direction.PREVIOUS);
					next = existsRelativeTo(con, vm, type, timestamp, Direction.NEXT);
				}
				return new SnapshotAvailableState(previous, next);
			}
		});
	}

	/**
	 * The direction's symbol is placed into the SQL as the comparison operator. Matching is on
	 * vmId only, never on parentId.
	 */
	private boolean existsRelativeTo(Connection con, VM vm, final SnapshotType type, final long timestamp, Direction direction) throws SQLException {
		boolean result = false;
		try (PreparedStatement ps = con.prepareStatement("SELECT EXISTS(SELECT 1 FROM " + TABLE_NAME + " WHERE vmId=? and type=? and snapshotTime " + direction.getSymbol() + "?)")) {
			ps.setLong(1, vm.getId());
			ps.setByte(2, type.getDatabaseId());
			ps.setLong(3, timestamp);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					result = rs.getBoolean(1);
				}
			}
		}
		return result;
	}
	


	/**
	 * Works in two steps: first it settles on a concrete snapshotTime, then it fetches the row at
	 * that time. A timestamp of 0 selects the newest snapshot. CURRENT uses the given timestamp
	 * unchanged, and any other direction takes its aggregate over times on that side of the
	 * timestamp.
	 */
	public Snapshot getSnapshotAt(final VM vm, final SnapshotType type, final long timestamp, final Direction direction) {
		return query(ConnectionKind.DATA, new QueryTask<Snapshot>("error getting snapshots", null) {
			@Override
			public Snapshot call(Connection con) throws Exception {
				long exactTimestamp = 0;
				if (timestamp == 0) {
					try (PreparedStatement ps = con.prepareStatement("SELECT MAX(snapshotTime) from " + TABLE_NAME + " WHERE vmId=? AND type=?")) {
						ps.setLong(1, vm.getId());
						ps.setByte(2, type.getDatabaseId());
						try (ResultSet rs = ps.executeQuery()) {
							if (rs.next()) {
								exactTimestamp = rs.getLong(1);
							}
						}
					}
				} else {
					if (direction == Direction.CURRENT) {
						exactTimestamp = timestamp;
					} else {
						try (PreparedStatement ps = con.prepareStatement("SELECT " + direction.getAggregate() + "(snapshotTime) FROM " + TABLE_NAME
							+ " WHERE snapshotTime " + direction.getSymbol() + "? AND vmId=? AND type=?")) {
							ps.setLong(1, timestamp);
							ps.setLong(2, vm.getId());
							ps.setByte(3, type.getDatabaseId());
							try (ResultSet rs = ps.executeQuery()) {
								if (rs.next()) {
									exactTimestamp = rs.getLong(1);
								}
							}
						}
					}
				}
				// An aggregate over no rows yields SQL NULL, which getLong reads as 0, so "nothing
				// before or after" ends here with null.
				if (exactTimestamp == 0) {
					return null;
				}
				Snapshot result = null;
				// If several rows share exactTimestamp, only the first one returned is used. For
				// CURRENT with no row at that time, result stays null.
				try (PreparedStatement ps = con.prepareStatement("SELECT id, periodic, snapshotTime FROM " + TABLE_NAME + " WHERE snapshotTime=? and vmId=? and type=?")) {
					ps.setLong(1, exactTimestamp);
					ps.setLong(2, vm.getId());
					ps.setByte(3, type.getDatabaseId());
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							result = new Snapshot(rs.getLong("id"), vm, type, rs.getBoolean("periodic"), rs.getLong("snapshotTime"));
						}
					}
				}
				return result;
			}
		});
	}
	
	
	/**
	 * Returns newest first within the inclusive range. For a group node, each row's own VM is
	 * looked up by its vmId through vmRepository; for an ordinary VM, the given vm is reused for
	 * every row.
	 */
	public Collection<Snapshot> getSnapshotsBetween(final VM vm, final SnapshotType type, final long from, final long to) {
		return query(ConnectionKind.DATA, new QueryTask<Collection<Snapshot>>("error getting all snapshot timestamps", Collections.emptyList()) {
			@Override
			public Collection<Snapshot> call(Connection con) throws Exception {
				List<Snapshot> result = new ArrayList<>();
				// The column name comes from a fixed pair of literals, so only the id is bound as
				// a parameter.
				String column = vm.isGroupNode() ? "parentId" : "vmId";
				try (PreparedStatement ps = con.prepareStatement("SELECT id, periodic, snapshotTime, vmId FROM " + TABLE_NAME
					+ " WHERE snapshotTime>=? and snapshotTime<=? and " + column + "=? AND type=? ORDER BY snapshotTime DESC")) {
					ps.setLong(1, from);
					ps.setLong(2, to);
					ps.setLong(3, vm.getId());
					ps.setByte(4, type.getDatabaseId());
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							VM actualVm = vm.isGroupNode() ? vmRepository.getVm(rs.getLong("vmId")) : vm;
							result.add(new Snapshot(rs.getLong("id"), actualVm, type, rs.getBoolean("periodic"), rs.getLong("snapshotTime")));
						}
					}
				}
				return result;
			}
		});
	}
	
	// callback that resolves names to ids while a session of the snapshot table is open
	public static abstract class NameLookup {
		/**
		 * Assigned by openConnection just before run is called, so lookup only works from inside
		 * run.
		 */
		private IdAllocator session;
		private BatchCounter table;
		
		public abstract void run() throws SQLException;
		
		/**
		 * Returns the int id for name, reusing an existing id or inserting a new one through the
		 * open allocator session.
		 */
		public int lookup(String name) throws SQLException {
			return table.findOrInsertIdAsInt(name, session);
		}
	}

	/**
	 * Opens an IdAllocator on the snapshot table, hands it and the table to lookup, and runs the
	 * callback. The session is closed when run returns or throws, but the fields still point to it
	 * afterwards.
	 */
	public void openConnection(final NameLookup lookup) {
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask() {
			@Override
			public void execute(Connection con) throws Exception {
				try (IdAllocator session = snapshotTable.openIdAllocator(con)) {
					lookup.session = session;
					lookup.table = snapshotTable;
					lookup.run();
				}
			}
		});
	}

}
