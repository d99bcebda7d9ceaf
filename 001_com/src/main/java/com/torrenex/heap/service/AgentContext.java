package com.torrenex.heap.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welneria.framework.lifecycle.Lifecycle;
import com.torrenex.agent.config.VmType;
import com.torrenex.alert.AlertStore;
import com.torrenex.cache.VmCacheNode;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.diagnostics.AgentSession;
import com.torrenex.license.LicenseManager;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.server.telemetry.SampleRate;
import com.torrenex.threshold.ThresholdViolations;
import com.torrenex.util.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's registry of VMs and their agent sessions. Every VM and group gets a row in the vm
 * table, so its id stays the same across restarts; the connected sessions are kept by VM, each
 * holding one licence of the licence manager while it is registered. Holds the root of the
 * telemetry cache tree and hands out the stores the caches record into.
 */
@Singleton
public class AgentContext extends DatabaseAccess implements Lifecycle {

	public static final Logger LOG = LoggerFactory.getLogger("connection");
	public static final Logger DATA_LOGGER = LoggerFactory.getLogger("data");
	public static final Logger INTERNAL_LOGGER = LoggerFactory.getLogger("internal");

	private static final String TABLE_NAME = "vm";

	@Inject
	private LicenseManager licenseManager;

	@Inject
	private AlertStore alertStore;

	@Inject
	private ThresholdViolations thresholdLog;

	@Inject
	private NameDictionaryProvider policyStore;

	@Inject
	private ConfigManager configManager;

	@Inject
	private SampleRate telemetryTypes;

	private final Map<Long, VM> vmsById = new ConcurrentHashMap<>();
	private final Map<VmIdentifier, VM> vmsByIdentifier = new ConcurrentHashMap<>();
	private final Map<VM, AgentSession> sessions = new ConcurrentHashMap<>();

	private volatile VmCacheNode caches;

	@Override
	public void postConstruct() {
		executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error creating vm table") {
			@Override
			public void execute(Connection con) throws Exception {
				Statement statement = con.createStatement();
				SqlDialect.getInstance().createTable(statement, TABLE_NAME + " (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
						+ " type SMALLINT NOT NULL, instanceId BIGINT NOT NULL, hierarchyPath VARCHAR(1000) NOT NULL, hostName VARCHAR(255))");
				SqlDialect.getInstance().createIndexIfMissing(statement, TABLE_NAME + "_path", TABLE_NAME, "hierarchyPath");
				statement.close();
			}
		});
		caches = new VmCacheNode(null, VmIdentifier.ROOT_GROUP_IDENTIFIER, this);
	}

	/**
	 * Splits a hierarchy path into its segments; the empty path has none.
	 */
	public static String[] splitHierarchyPath(String hierarchyPath) {
		if (hierarchyPath == null || hierarchyPath.isEmpty()) {
			return new String[0];
		}
		return hierarchyPath.split(String.valueOf(VmIdentifier.SEPARATOR));
	}

	/**
	 * Registers a connected session. The VM must get a licence first; without one the session is
	 * refused and false returned.
	 */
	public boolean registerSession(AgentSession session) {
		VM vm = session.getVm();
		if (!licenseManager.acquireLicense(vm)) {
			LOG.warn("connection of " + vm.getVerbose() + " refused, no license available");
			return false;
		}
		sessions.put(vm, session);
		LOG.info("connected " + vm.getVerbose());
		return true;
	}

	public void unregisterSession(AgentSession session) {
		VM vm = session.getVm();
		if (sessions.remove(vm, session)) {
			licenseManager.releaseLicense(vm);
			LOG.info("disconnected " + vm.getVerbose());
		}
	}

	public AgentSession findSession(VM vm) {
		return vm == null ? null : sessions.get(vm);
	}

	/**
	 * The VM with this id, from memory or else from the vm table; null if there is none.
	 */
	public VM getVm(long id) {
		VM vm = vmsById.get(id);
		return vm != null ? vm : loadVm(id);
	}

	/**
	 * Reads the VM with this id from the vm table; null if there is none.
	 */
	public VM loadVm(final long id) {
		VM vm = query(ConnectionKind.DATA, new QueryTask<VM>("could not load vm " + id) {
			@Override
			public VM call(Connection con) throws Exception {
				try (PreparedStatement select = con.prepareStatement("SELECT type, instanceId, hierarchyPath, hostName FROM " + TABLE_NAME + " WHERE id = ?")) {
					select.setLong(1, id);
					try (ResultSet rs = select.executeQuery()) {
						return rs.next() ? new VM(VmType.values()[rs.getInt(1)], id, rs.getLong(2), rs.getString(3), rs.getString(4)) : null;
					}
				}
			}
		});
		if (vm != null) {
			remember(vm);
		}
		return vm;
	}

	/**
	 * The VM with this qualified identifier, created with a new id when it is seen for the first
	 * time; groups and named VMs have no instance or host.
	 */
	public VM getGroupVm(VmIdentifier identifier) {
		return getOrCreateVm(identifier, 0L, null);
	}

	/**
	 * The VM of an agent: found by its qualified identifier, else stored with a new id.
	 */
	public synchronized VM getOrCreateVm(final VmIdentifier identifier, final long instanceId, final String hostName) {
		VM vm = vmsByIdentifier.get(identifier);
		if (vm != null) {
			return vm;
		}
		vm = query(ConnectionKind.DATA, new QueryTask<VM>("could not store vm " + identifier.getName()) {
			@Override
			public VM call(Connection con) throws Exception {
				try (PreparedStatement select = con.prepareStatement("SELECT id, instanceId, hostName FROM " + TABLE_NAME + " WHERE hierarchyPath = ? AND type = ?")) {
					select.setString(1, identifier.getName());
					select.setInt(2, identifier.getType().ordinal());
					try (ResultSet rs = select.executeQuery()) {
						if (rs.next()) {
							return new VM(identifier.getType(), rs.getLong(1), rs.getLong(2), identifier.getName(), rs.getString(3));
						}
					}
				}
				try (PreparedStatement insert = con.prepareStatement("INSERT INTO " + TABLE_NAME + " (type, instanceId, hierarchyPath, hostName) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
					insert.setInt(1, identifier.getType().ordinal());
					insert.setLong(2, instanceId);
					insert.setString(3, identifier.getName());
					insert.setString(4, hostName);
					insert.executeUpdate();
					try (ResultSet keys = insert.getGeneratedKeys()) {
						keys.next();
						return new VM(identifier.getType(), keys.getLong(1), instanceId, identifier.getName(), hostName);
					}
				}
			}
		});
		if (vm != null) {
			remember(vm);
		}
		return vm;
	}

	private void remember(VM vm) {
		vmsById.put(vm.getId(), vm);
		vmsByIdentifier.put(vm.getQualifiedIdentifier(), vm);
	}

	public VM getRootVm() {
		return getGroupVm(VmIdentifier.ROOT_GROUP_IDENTIFIER);
	}

	/**
	 * The VM a query without a VM applies to: the root group, which holds all VMs.
	 */
	public VM getDefaultVm() {
		return getRootVm();
	}

	/**
	 * The known VMs that are the group or lie below it.
	 */
	public List<VM> getVmsInGroup(VM group) {
		List<VM> result = new ArrayList<>();
		for (VM vm : vmsById.values()) {
			if (vm.isIncluded(group.getQualifiedIdentifier())) {
				result.add(vm);
			}
		}
		return result;
	}

	/**
	 * A call site carries the id of the VM it belongs to as its instance id.
	 */
	public VM getVmForCallSite(TorrenexCallSite site) {
		return getVm(site.getInstanceId());
	}

	public VmCacheNode getCaches() {
		return caches;
	}

	public AlertStore getAlertStore() {
		return alertStore;
	}

	public ThresholdViolations getThresholdLog() {
		return thresholdLog;
	}

	/**
	 * The store of the transaction trees the caches record.
	 */
	public NameDictionaryProvider getPolicyStore() {
		return policyStore;
	}

	public ConfigManager getConfigManager() {
		return configManager;
	}

	public SampleRate getTelemetryTypes() {
		return telemetryTypes;
	}
}
