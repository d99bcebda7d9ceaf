/*
 * Records threshold violations per VM in a data-database table and reads them back as a
 * time-filtered visit, as per-threshold counts rolled up through a VM group tree, or as the latest
 * violation time. Each row stores a short key: either a telemetry type's combined id, or "_"
 * followed by the base-36 id of a named custom threshold kept in a config-database table.
 * postConstruct must run first, since it creates both tables and fills the in-memory maps of
 * custom types. Writes turn a ThresholdIdentifier into a key through toViolationKey, and reads
 * turn keys back through toThresholdIdentifier.
 */
package com.torrenex.threshold;

import com.welneria.framework.lifecycle.Lifecycle;
import com.welneria.framework.events.ViolationCount;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.server.telemetry.SampleRate;
import com.torrenex.diagnostics.DataRetention;
import com.torrenex.diagnostics.TelemetryTypeLookup;
import com.torrenex.agent.config.VmType;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.util.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.NotNull;

/**
 * Tracks and retrieves threshold violations.
 */
@Singleton
public class ThresholdViolations extends DatabaseAccess implements Lifecycle {
	public static final String VIOLATION_TABLE = "threshold_violation";
		
	/**
	 * Config-database table that gives each (telemetry id, custom name) pair a numeric id, from
	 * which its violation key is built.
	 */
	private static final String CUSTOM_TABLE = "threshold_custom";
		
	private static final String SEPARATOR = "_";
	
	@Inject
	private AgentContext vmHierarchy;
	@Inject
	private SampleRate telemetryTypes;
	@Inject
	private ConfigManager configProvider;
	
	/**
	 * The monitor actually taken around every read and write of the two custom-type maps below,
	 * including the database insert in getOrCreateCustom.
	 */
	private final Object lock = new Object();
	/** The known custom violations. */
	@GuardedBy("customLock")
	private final Map<CustomViolationType, CustomViolationType> customByKey = new HashMap<CustomViolationType, CustomViolationType>();
	/** The known custom violations. */
	@GuardedBy("customLock")
	private final Map<String, CustomViolationType> customByName = new HashMap<String, CustomViolationType>();
	
	@Override
	public void postConstruct() {
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error creating violation table") {
			@Override
			public void execute(Connection data) throws Exception {
				Statement create = data.createStatement();
				SqlDialect dialect = SqlDialect.getInstance();
				dialect.createTable(create, VIOLATION_TABLE+" (vmId BIGINT NOT NULL, violationTime BIGINT NOT NULL, telemetryId CHAR(10) NOT NULL)", "latin1");
				// Leads with violationTime to serve the time-range selects in visitViolations and
				// getViolationCounts.
				dialect.createIndexIfMissing(create, VIOLATION_TABLE+"_query", VIOLATION_TABLE, "violationTime", "vmId", "telemetryId");
				// Leads with vmId and telemetryId to serve the max(violationTime) lookup in
				// getMaxViolationTime.
				dialect.createIndexIfMissing(create, VIOLATION_TABLE+"_max", VIOLATION_TABLE, "vmId", "telemetryId", "violationTime");
				create.close();
				
				// The retention days are read from the global config on every call, so config
				// changes take effect without re-registering.
				DataRetention.register(VIOLATION_TABLE, "violationTime", new DataRetention.RetentionProvider() {
					@Override
					public int getRetentionDays() {
						return configProvider.getGlobalConfig(false).getViolationDays();
					}
				});
			}
		});

		executeTaskSafely(ConnectionKind.CONFIG, new UpdateTask("error creating custom violation table") {
			@Override
			public void execute(Connection config) throws Exception {
				Statement create = config.createStatement();
				SqlDialect dialect = SqlDialect.getInstance();
				dialect.createTable(create, CUSTOM_TABLE+" (id INT AUTO_INCREMENT PRIMARY KEY, telemetryId CHAR(10) NOT NULL, name VARCHAR(10000))");
				create.close();
				
				// Loaded inside the same task, right after the table is ensured, so the select
				// cannot run against a missing table.
				loadCustomTypes(config);
			}
		});
	}
	
	private void loadCustomTypes(Connection config) throws SQLException {
		synchronized(lock) {
			try(PreparedStatement select = config.prepareStatement("select id, telemetryId, name from " + CUSTOM_TABLE)) {
				try(ResultSet rs = select.executeQuery()) {
					while(rs.next()) {
						// Trimmed because the CHAR(10) column comes back blank-padded; setId then
						// derives the lookup key from the row id.
						CustomViolationType type = new CustomViolationType(rs.getString("telemetryId").trim(), rs.getString("name"));
						type.setId(rs.getInt("id"));
						customByKey.put(type, type);
						customByName.put(type.getKey(), type);
					}
				}
			}
		}
	}
	
	private CustomViolationType findCustomByName(String key) {
		synchronized(lock) {
			return customByName.get(key);
		}
	}
	
	private ThresholdIdentifier toThresholdIdentifier(String thresholdId) {
		if(thresholdId != null) {
			// CHAR(10) comes back padded with blanks from the builtin database
			thresholdId = thresholdId.trim();
			// keys starting with the separator refer to custom violation types
			if(thresholdId.startsWith(SEPARATOR)) {
				CustomViolationType custom = findCustomByName(thresholdId);
				if(custom != null) {
					// A custom key whose telemetry type is no longer known yields null, so callers
					// drop that row.
					TelemetryType type = telemetryTypes.findTelemetryType(custom.getTelemetryId());
					if(type != null) {
						return new ThresholdIdentifier(type.getTelemetryIdentifier(), custom.getName());
					}
				}
			} else {
				TelemetryType type = telemetryTypes.findTelemetryType(thresholdId);
				if(type != null) {
					return new ThresholdIdentifier(type.getTelemetryIdentifier(), null);
				}
			}
		}
		return null;
	}
	
	private String toViolationKey(ThresholdIdentifier identifier) {
		if(identifier.getCustomName() == null) {
			return identifier.getTelemetryIdentifier().getCombinedId();
		}
		// May insert a new custom-type row as a side effect; returns null when that insert got no
		// generated id.
		return getOrCreateCustom(identifier.getTelemetryIdentifier(), identifier.getCustomName()).getKey();
	}

	@NotNull
	private CustomViolationType getOrCreateCustom(TelemetryIdentifier telemetry, String name) {
		synchronized(lock) {
			final CustomViolationType candidate = new CustomViolationType(telemetry.getCombinedId(), name);
			CustomViolationType match = customByKey.get(candidate);
			// The lock is held across the insert so two threads cannot create duplicate rows for
			// the same telemetry id and name.
			if(match == null) {
				executeTaskSafely(ConnectionKind.CONFIG, new UpdateTask("error creating custom violation type") {
					@Override
					public void execute(Connection config) throws Exception {
						try(PreparedStatement insert = config.prepareStatement("insert into " + CUSTOM_TABLE + " (telemetryId, name) values (?,?)", Statement.RETURN_GENERATED_KEYS)) {
							insert.setString(1, candidate.getTelemetryId());
							insert.setString(2, candidate.getName());
							insert.execute();
							try(ResultSet gen = insert.getGeneratedKeys()) {
								if(gen.next()) {
									candidate.setId(gen.getInt(1));
								}
							}
						}
					}
				});
				// If the insert failed or returned no key, setId was never called and the key
				// stays null, so the candidate is returned but not cached and the next call tries
				// again.
				match = candidate;
				if(match.getKey() != null) {
					customByName.put(match.getKey(), match);
					customByKey.put(match, match);
				}
			}
			return match;
		}
	}

	public void recordViolation(final VM vm, final long violationTime, ThresholdIdentifier identifier) {
		// Key resolution runs on the calling thread and may write a custom type synchronously;
		// only the violation insert itself is deferred.
		final String telemetryId = toViolationKey(identifier);
		if(telemetryId == null) {
			return;
		}
		executeAsync(ConnectionKind.DATA, new UpdateTask("error inserting violation") {
			@Override
			public void execute(Connection data) throws Exception {
				try(PreparedStatement insert = data.prepareStatement("INSERT INTO " + VIOLATION_TABLE + " (vmId, violationTime, telemetryId) VALUES (?,?,?)")) {
					insert.setLong(1, vm.getId());
					insert.setLong(2, violationTime);
					insert.setString(3, telemetryId);
					insert.execute();
				}
			}
		});
	}
	
	/**
	 * Rows whose key no longer resolves to a known telemetry type are skipped without calling the
	 * visitor.
	 */
	public void visitViolations(final long beginTime, final long endTime, final VM vm, final ViolationVisitor visitor) {
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error retrieving violations") {
			@Override
			public void execute(Connection data) throws Exception {
				try(PreparedStatement select = data.prepareStatement("select telemetryId, violationTime from " + VIOLATION_TABLE + " where violationTime>=? and violationTime<=? and vmId=?")) {
					select.setLong(1, beginTime);
					select.setLong(2, endTime);
					select.setLong(3, vm.getId());
					try(ResultSet viol = select.executeQuery()) {
						while(viol.next()) {
							ThresholdIdentifier identifier = toThresholdIdentifier(viol.getString("telemetryId"));
							if(identifier != null) {
								visitor.visit(identifier, viol.getLong("violationTime"));
							}
						}
					}
				}
			}
		});
	}

	public Group<Map<ThresholdIdentifier, ViolationCount>> getViolationCounts(VM vm, final long start, final long end) {
		// A null VM means the whole hierarchy, starting at the root VM.
		final VM target = vm != null ? vm : vmHierarchy.getRootVm();
		final Group<Map<ThresholdIdentifier, ViolationCount>> result = new Group<Map<ThresholdIdentifier,ViolationCount>>(HashMap.class, null);
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error retrieving violations") {
			// Set by prepareSelect, so prepareSelect must run before the rows are grouped; it
			// marks where relative group paths start.
			VmIdentifier rootIdentifier;
			@Override
			public void execute(Connection data) throws Exception {
				TelemetryTypeLookup lookup = new TelemetryTypeLookup(vmHierarchy);
				try(PreparedStatement select = prepareSelect(data)) {
					select.setLong(1, start);
					select.setLong(2, end);
					try(ResultSet viol = select.executeQuery()) {
						long lastVmId = 0;
						Group<Map<ThresholdIdentifier, ViolationCount>> group = result;
						// For a single VM this is its own data map inside the result, and it never
						// changes; for a group node it starts as the result's own data.
						Map<ThresholdIdentifier, ViolationCount> groupData = getViolationMap(group, target);
						while(viol.next()) {
							if(target.isGroupNode()) {
								long vmId = viol.getLong("vmId");
								// Resolving the VM and its group path is reused while consecutive
								// rows share a vmId.
								if(vmId != lastVmId) {
									VM viter = lookup.resolveVm(vmId);
									group = getOrCreateGroupPath(result, rootIdentifier, viter);
									groupData = getViolationMap(group, viter);
									lastVmId = vmId;
								}
							}
							// Null when the row's VM could not be resolved or lies outside the
							// target's subtree; those counts are dropped.
							if(groupData != null) {
								ThresholdIdentifier identifier = toThresholdIdentifier(viol.getString("telemetryId"));
								if(identifier != null) {
									addCountToGroups(groupData, group, identifier, viol.getLong("violationCount"));
								}
							}
						}
					}
				}
			}

			private PreparedStatement prepareSelect(Connection data)
					throws SQLException {
				PreparedStatement result;
				if(target.isGroupNode()) {
					// A group target counts every VM in the time range; rows outside the subtree
					// are filtered per row in getOrCreateGroupPath.
					result = data.prepareStatement("select telemetryId, count(*) as violationCount, vmId from " + VIOLATION_TABLE + " where violationTime>=? and violationTime<=? group by vmId, telemetryId");
					rootIdentifier = target.getQualifiedIdentifier();
				} else {
					result = data.prepareStatement("select telemetryId, count(*) as violationCount from " + VIOLATION_TABLE + " where violationTime>=? and violationTime<=? and vmId=? group by telemetryId");
					// Only the third parameter is bound here; the two time bounds are bound by the
					// caller.
					result.setLong(3, target.getId());
					// For one VM the parent is the root, so the VM's data lands directly in the
					// result group.
					rootIdentifier = target.getParentIdentifier();
				}
				return result;
			}
		});
		return result;
	}

	private Map<ThresholdIdentifier, ViolationCount> getViolationMap(Group<Map<ThresholdIdentifier, ViolationCount>> group, VM vm) {
		if(group == null) {
			return null;
		}
		// A group node's counts go into the group's own map; a leaf VM gets a separate per-VM map
		// inside its group.
		if(vm.isGroupNode()) {
			return group.getData();
		}
		return group.getOrCreateVmData(vm);
	}

	/**
	 * Adds the count to the VM's map, to its group's total when these differ, then to every
	 * ancestor. Example: 3 violations of a VM in group b under a under the result add 3 to the VM
	 * map, to b, to a and to the result.
	 */
	private void addCountToGroups(Map<ThresholdIdentifier, ViolationCount> groupData, Group<Map<ThresholdIdentifier, ViolationCount>> group, ThresholdIdentifier identifier, long count) {
		addCount(groupData, identifier, count);
		if(group.getData() != groupData) {
			addCount(group.getData(), identifier, count);
		}
		group = group.getParent();
		while(group != null) {
			addCount(group.getData(), identifier, count);
			group = group.getParent();
		}
	}

	private void addCount(Map<ThresholdIdentifier, ViolationCount> groupData, ThresholdIdentifier identifier, long viol) {
		groupData.computeIfAbsent(identifier, id -> new ViolationCount())
		         .count += viol;
	}

	private Group<Map<ThresholdIdentifier, ViolationCount>> getOrCreateGroupPath(Group<Map<ThresholdIdentifier, ViolationCount>> result, VmIdentifier rootIdentifier, VM vm) {
		if(vm == null || !vm.isIncluded(rootIdentifier)) {
			return null;
		}
		// A group node is placed at its own path, while a leaf VM is placed at its parent's group.
		String path = vm.isGroupNode() ? vm.getHierarchyPath() : vm.getParentIdentifier().getName();
		if(path != null) {
			// Example: root name "east" and path "east/web/app" become "web/app", giving children
			// "web" and then "app". A path that does not start with the root name, or that empties
			// out, maps to the result group itself.
			if(path.startsWith(rootIdentifier.getName())) {
				path = path.substring(rootIdentifier.getName().length());
				if(path.startsWith("/")) {
					path = path.substring(1);
				}
			} else {
				path = null;
			}
		}
		if(path == null || path.length() == 0) {
			return result;
		}
		String[] parts = path.split("/");
		Group<Map<ThresholdIdentifier, ViolationCount>> current = result;
		for(int i = 0; i<parts.length; i++) {
			VmType type = VmType.GROUP;
			// Only the last segment takes the VM's real type, or its parent's type for a leaf;
			// earlier segments are plain groups.
			if(i == parts.length - 1) {
				type = vm.isGroupNode() ? vm.getType() : vm.getType().getParentType();
			}
			current = current.getOrCreateGroupChild(new VmIdentifier(parts[i], type));
		}
		return current;
	}

	/**
	 * Runs on the caller's connection and leaves it open; it issues one delete per VM in list
	 * order.
	 */
	public void deleteViolations(Connection data, List<VM> vms) throws SQLException {
		try(PreparedStatement delete = data.prepareStatement("delete from " + VIOLATION_TABLE + " where vmId=?")) {
			for(VM vm: vms) {
				delete.setLong(1, vm.getId());
				delete.execute();
			}
		}
	}

	/**
	 * Returns Long.MIN_VALUE when no key can be built, no rows match, or the maximum is not
	 * positive. Like recordViolation, it may create a custom-type row just to build the key.
	 */
	public long getMaxViolationTime(ThresholdIdentifier identifier, VM vm) {
		final String telemetryId = toViolationKey(identifier);
		if(telemetryId == null) {
			return Long.MIN_VALUE;
		}
		return (long) query(ConnectionKind.DATA, new QueryTask<Long>("error retrieving max violation time", Long.MIN_VALUE) {
			@Override
			public Long call(Connection data) throws Exception {
				long time = defaultValue;
				try(PreparedStatement select = data.prepareStatement("SELECT max(violationTime) AS maxTime FROM " + VIOLATION_TABLE + " WHERE vmId=? AND telemetryId=?")) {
					select.setLong(1, vm.getId());
					select.setString(2, telemetryId);
					try(ResultSet result = select.executeQuery()) {
						while(result.next()) {
							// With no matching rows max() yields SQL NULL, which getLong reads as
							// 0, so the value > 0 test leaves the default in place.
							long value = result.getLong(1);
							if(value > 0) {
								time = value;
							}
						}
					}
				}
				return time;
			}
		});
	}
	
	/**
	 * Identity is the telemetry id plus name; the id and the key built from it are filled in only
	 * once the row's id is known.
	 */
	private static class CustomViolationType {
		private String telemetryId;
		private String name;
		private int id;
		private String key;
		
		private CustomViolationType(String telemetryId, String name) {
			this.telemetryId = telemetryId;
			this.name = name;
		}

		public void setId(int id) {
			this.id = id;
			// Example: id 100 in base 36 is "2s", giving the key "_2s"; the "_" prefix marks it as
			// custom in toThresholdIdentifier.
			this.key = SEPARATOR + Integer.toString(id, 36); 
		}

		public String getKey() {
			return key;
		}

		public String getTelemetryId() {
			return telemetryId;
		}

		public void setTelemetryId(String telemetryId) {
			this.telemetryId = telemetryId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CustomViolationType that = (CustomViolationType) o;

			if (!Objects.equals(name, that.name)) return false;
			if (!Objects.equals(telemetryId, that.telemetryId)) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = telemetryId != null ? telemetryId.hashCode() : 0;
			result = 31 * result + (name != null ? name.hashCode() : 0);
			return result;
		}
	}

	/**
	 * Called once per stored violation that still resolves, with its identifier and time.
	 */
	public interface ViolationVisitor {
		void visit(ThresholdIdentifier identifier, long time);
	}
}
