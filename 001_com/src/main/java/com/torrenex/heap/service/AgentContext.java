package com.torrenex.heap.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welneria.framework.events.ViolationCount;
import com.welneria.framework.lifecycle.Lifecycle;
import com.torrenex.agent.base.calltree.ColumnDescriptor;
import com.torrenex.agent.base.flags.FrontendProbeMetaData;
import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.agent.mbean.AttributeRequest;
import com.torrenex.agent.mbean.ErrorInfo;
import com.torrenex.agent.mbean.MBeanDataRequest;
import com.torrenex.agent.mbean.MBeanNamesResult;
import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.agent.mbean.OperationRequest;
import com.torrenex.agent.mbean.OperationResult;
import com.torrenex.agent.mbean.ResetRequest;
import com.torrenex.agent.request.ClassNamesRequest;
import com.torrenex.agent.request.ClassParameter;
import com.torrenex.agent.request.ConfigRef;
import com.torrenex.agent.request.DetachRequest;
import com.torrenex.agent.request.GroupConfigRequest;
import com.torrenex.agent.request.JfrRequest;
import com.torrenex.agent.request.RecordingRequest;
import com.torrenex.agent.request.SnapshotRequest;
import com.torrenex.agent.request.TransactionSamplesRequest;
import com.torrenex.agent.result.AttributeValue;
import com.torrenex.agent.result.BaseResult;
import com.torrenex.agent.result.CheckForZendeNoResult;
import com.torrenex.agent.result.ClassIdsResult;
import com.torrenex.agent.result.ClassMethodsResult;
import com.torrenex.agent.result.ClassNamesResult;
import com.torrenex.agent.result.ConnectionInfo;
import com.torrenex.agent.result.DataSetResult;
import com.torrenex.agent.result.EndUserTransaction;
import com.torrenex.agent.result.ProbeMetaDataResult;
import com.torrenex.agent.result.SampleBatch;
import com.torrenex.agent.result.SnapshotTransferResult;
import com.torrenex.agent.result.ZendeNoStatus;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.agent.telemetry.AdditionalData;
import com.torrenex.agent.telemetry.TelemetrySnapshot;
import com.torrenex.agent.tree.ProcessedTransaction;
import com.torrenex.alert.AlertStore;
import com.torrenex.b.inbox.InboxStore;
import com.torrenex.cache.AbstractTelemetryCache;
import com.torrenex.cache.VmCacheNode;
import com.torrenex.cache.VmTelemetryCache;
import com.torrenex.callsite.CallSiteCache;
import com.torrenex.callsite.IdAllocator;
import com.torrenex.callsite.TransactionTreeBuilder;
import com.torrenex.connection.AgentConnection;
import com.torrenex.connection.ConnectionPool;
import com.torrenex.core.service.DataStore;
import com.torrenex.core.service.SnapshotService;
import com.torrenex.core.service.VmService;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.config.triggers.actions.ArtifactAction;
import com.torrenex.data.config.triggers.actions.HeapDumpAction;
import com.torrenex.data.config.triggers.actions.JfrConfigMode;
import com.torrenex.data.config.triggers.actions.RecordJfrAction;
import com.torrenex.data.config.triggers.actions.RecordJpsAction;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.dashboard.TimelineType;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.data.transactions.TorrenexCallSite;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.user.InboxItem;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.diagnostics.AgentSession;
import com.torrenex.license.LicenseManager;
import com.torrenex.persistence.ConfigListener;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.sampling.Sampler;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.server.Settings;
import com.torrenex.server.telemetry.SampleRate;
import com.torrenex.telemetry.Granularity;
import com.torrenex.telemetry.TelemetryService;
import com.torrenex.threshold.ThresholdViolations;
import com.torrenex.util.SqlDialect;
import com.torrenex.util.TimeSlot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.zip.GZIPInputStream;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's registry of VMs and their agent sessions. Every VM and group gets a row in the vm
 * table, so its id stays the same across restarts; the connected sessions are kept by VM, each
 * holding one licence of the licence manager while it is registered. Holds the root of the
 * telemetry cache tree and hands out the stores the caches record into. As the VmService it answers
 * the sessions' questions about VMs from the caches, or by a request to the VM's agent. Hands the
 * group configs' thresholds and triggers to the caches, and polls the sessions' telemetry and
 * transactions.
 */
@Singleton
public class AgentContext extends DatabaseAccess implements Lifecycle, VmService, ConnectionPool.SessionHandler, ConfigListener {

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

	@Inject
	private Sampler sampler;

	@Inject
	private TelemetryService telemetryService;

	@Inject
	private InboxStore inboxStore;

	@Inject
	private UserManager userManager;

	@Inject
	private SnapshotService snapshotService;

	@Inject
	private HeapSnapshotService heapSnapshots;

	@Inject
	private CallSiteCache callSites;

	private final Map<Long, VM> vmsById = new ConcurrentHashMap<>();
	// the VMs by the instance id their agents send with their transaction data
	private final Map<Long, VM> vmsByInstanceId = new ConcurrentHashMap<>();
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
		configManager.addListener(this);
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
	 * The VM of an agent: found by its qualified identifier, else stored with a new id and
	 * reported to the users as a new telemetry id.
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
						VM created = new VM(identifier.getType(), keys.getLong(1), instanceId, identifier.getName(), hostName);
						inboxStore.saveTelemetryIds(con, Collections.singletonList(created));
						return created;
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
	 * A call site carries the id of the VM it belongs to as its instance id; as its agent recorded it
	 * (not yet consolidated), the instance id of that agent.
	 */
	public VM getVmForCallSite(TorrenexCallSite site) {
		VM vm = vmsByInstanceId.get(site.getInstanceId());
		return vm != null ? vm : getVm(site.getInstanceId());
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

	public TelemetryService getTelemetryService() {
		return telemetryService;
	}

	public SampleRate getTelemetryTypes() {
		return telemetryTypes;
	}

	// ----- agent sessions

	/**
	 * A primary agent connection becomes the session of the VM named by its agent id: the VM gets
	 * its row and its telemetry cache, then a licence through registerSession. Without one the
	 * VM's cache entry is deactivated again and the agent refused. The session is unregistered
	 * when the connection closes.
	 */
	@Override
	public boolean open(AgentConnection agentConnection) throws IOException {
		ConnectionInfo info = agentConnection.getConnectionInfo();
		final VM vm = getOrCreateVm(new VmIdentifier(info.getAgentId(), VmType.NAMED), 0L, agentConnection.getRemoteAddress().getHostName());
		if (vm == null) {
			return false;
		}
		vm.setPort(agentConnection.getRemoteAddress().getPort());
		Map<String, FrontendProbeMetaData> handlers = ((ProbeMetaDataResult) agentConnection.getSession(SessionId.PROBE_META_DATA)).getMetaDataMap();
		final com.torrenex.data.vmdata.Connection connection = new com.torrenex.data.vmdata.Connection(vm, vm.getId());
		final String[] parentPath = splitHierarchyPath(vm.getParentIdentifier().getName());
		VmTelemetryCache source = caches.resolveVmEntry(parentPath, connection, false, System.nanoTime(), "", 0);
		final AgentSession session = new AgentSession(handlers.keySet().toArray(new String[0]), vm, source, agentConnection, handlers, connection);
		agentConnection.setPushHandler(new AgentConnection.PushHandler() {
			@Override
			public void handle(SessionId sessionId, long timestamp, BaseResult data, Properties props) {
				if (sessionId == SessionId.SAMPLE_DATA) {
					SampleBatch batch = (SampleBatch) data;
					sampler.recordBatch(batch, vm, source.getParent().getVm(), batch.getTimestampNanos());
				}
			}
		});
		if (!registerSession(session)) {
			caches.deactivateVm(new ArrayDeque<>(Arrays.asList(parentPath)), vm, System.nanoTime());
			return false;
		}
		// The cache took the connection's licence flag, still unset, when it was activated.
		connection.setLicensed(true);
		source.setEnabled(true);
		// The VM's cache and the group nodes on its path, which may be new, get their configs.
		for (VmIdentifier identifier = vm.getQualifiedIdentifier(); identifier != null; identifier = identifier.getParent()) {
			applyGroupConfigs(vmsByIdentifier.get(identifier));
		}
		sendGroupConfig(session, false);
		agentConnection.setCloseListener(new AgentConnection.CloseListener() {
			@Override
			public void closed() {
				connection.setEndTime(System.currentTimeMillis());
				unregisterSession(session);
				caches.deactivateVm(new ArrayDeque<>(Arrays.asList(parentPath)), vm, System.nanoTime());
			}
		});
		return true;
	}

	// ----- group configs

	/**
	 * Every cache gets the changed thresholds and triggers, and every connected agent its group's
	 * configuration.
	 */
	@Override
	public void onGroupConfigsChanged() {
		for (VM vm : vmsById.values()) {
			applyGroupConfigs(vm);
		}
		for (final AgentSession session : sessions.values()) {
			ConnectionPool.getExecutor().submit(() -> sendGroupConfig(session, true));
		}
	}

	/**
	 * Sends the VM's effective group configuration (each section from the nearest group that sets
	 * it) to its agent, which applies it: when the session opens, and as an update when the group
	 * configs are saved.
	 */
	public void sendGroupConfig(AgentSession session, boolean update) {
		try {
			session.getAgentConnection().getSessionData(SessionId.GROUP_CONFIG,
					new GroupConfigRequest(configManager.getHierarchyForVm(session.getVm()).getAgentGroupConfig(), update));
		} catch (IOException e) {
			LOG.warn("group config of " + session.getVm().getVerbose() + ": " + e.getMessage());
		}
	}

	@Override
	public void onGlobalConfigChanged(GlobalConfig oldConfig, GlobalConfig newConfig) {
	}

	/**
	 * Hands the group configs' thresholds and triggers to the cache of the VM or group, if it has
	 * one: a group's node gets the thresholds its config checks for the group as a whole and the
	 * config's triggers, which see the violations of all VMs below it; a VM's cache gets the
	 * thresholds for single VMs of every group it lies in.
	 */
	private void applyGroupConfigs(VM vm) {
		AbstractTelemetryCache cache = vm == null ? null : caches.getNode(vm);
		if (cache == null) {
			return;
		}
		List<Threshold> thresholds = new ArrayList<>();
		if (cache instanceof VmCacheNode) {
			GroupConfig config = configManager.findGroupConfig(vm.getQualifiedIdentifier());
			addThresholds(thresholds, config, Threshold.Target.GROUP);
			((VmCacheNode) cache).getRecorder().updateTriggers(config == null || config.getTriggerSettings() == null
					? Collections.<Trigger>emptyList() : config.getTriggerSettings().getTriggers());
		} else {
			for (VmIdentifier group = vm.getParentIdentifier(); group != null; group = group.getParent()) {
				addThresholds(thresholds, configManager.findGroupConfig(group), Threshold.Target.SINGLE_VMS);
			}
		}
		cache.setThresholds(thresholds);
	}

	private static void addThresholds(List<Threshold> thresholds, GroupConfig config, Threshold.Target target) {
		if (config != null && config.getThresholdSettings() != null) {
			for (Threshold threshold : config.getThresholdSettings().getThresholds()) {
				if (threshold.getTarget() == target) {
					thresholds.add(threshold);
				}
			}
		}
	}

	// ----- telemetry

	/**
	 * One step of the finest granularity: the step that ends is recorded, then the agent of each
	 * session is asked for its telemetry, which goes into the step that begins, and for a heap
	 * histogram when the VM's periodic heap snapshot is due.
	 */
	public void pollTelemetry() {
		telemetryService.recordSnapshot(new TimeSlot(System.currentTimeMillis()), System.nanoTime(), Granularity.TEN_SECONDS);
		for (final AgentSession session : sessions.values()) {
			ConnectionPool.getExecutor().submit(new Runnable() {
				public void run() {
					try {
						requestTelemetry(session);
						heapSnapshots.recordHeap(session.getSource(), session.getAgentConnection(), session.getVm(), session.getSource().getParent().getVm(),
								System.currentTimeMillis());
					} catch (IOException e) {
						LOG.warn("telemetry of " + session.getVm().getVerbose() + ": " + e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Asks the session's agent for its telemetry and hands the values to the VM's cache: the used
	 * heap under the heap telemetry, the agent's method and MBean telemetries by name under the
	 * custom one (averaged over a group unless their format says otherwise), and the values of
	 * each built-in probe under its telemetry by the columns of its meta data.
	 */
	public void requestTelemetry(AgentSession session) throws IOException {
		TelemetrySnapshot snapshot = (TelemetrySnapshot) session.getAgentConnection().getSession(SessionId.TELEMETRY);
		telemetryService.sendTelemetry(session, Telemetry.HEAP.getMainId(), "used", true, snapshot.getTotalMemory() - snapshot.getFreeMemory());
		for (AdditionalData data : snapshot.getProbes()) {
			telemetryService.sendTelemetry(session, Telemetry.CUSTOM.getMainId(), data.getName(),
					data.getFormat() == null || data.getFormat().groupAverage(), data.getValue());
		}
		for (Map.Entry<String, long[]> entry : snapshot.getProbeValues().entrySet()) {
			FrontendProbeMetaData handler = session.getHandler(entry.getKey());
			String mainId = handler == null ? null : Telemetry.getProbeMainId(handler.getProbeName());
			if (mainId != null) {
				long[] values = entry.getValue();
				for (ColumnDescriptor column : handler.getColumns()) {
					int index = column.getIndex();
					// sendTelemetry's flag averages a value over a group, else sums it: a cumulative
					// column (a count) is summed, the others are averaged
					if (index > -1 && values[index] != Long.MIN_VALUE) {
						telemetryTypes.registerType(mainId, column.getColumnId(), column.getName(), toTelemetryUnit(column.getUnit()));
						telemetryService.sendTelemetry(session, mainId, column.getColumnId(), !column.getCumulative(), values[index]);
					}
				}
			}
		}
	}

	/**
	 * The telemetry unit of a probe column's unit, by its name ("per second" is PER_SECOND).
	 */
	private static TelemetryUnit toTelemetryUnit(Unit unit) {
		for (TelemetryUnit telemetryUnit : TelemetryUnit.values()) {
			if (telemetryUnit.toString().equalsIgnoreCase(String.valueOf(unit))) {
				return telemetryUnit;
			}
		}
		return TelemetryUnit.PLAIN;
	}

	/**
	 * The end of a recording interval: the agent of each session is asked for the transactions it
	 * recorded since the last request, which are stored under the interval that ends.
	 */
	public void pollTransactions() {
		TransactionDataInterval interval = TransactionDataInterval.getRecordingInterval();
		// the boundary nearest to now, which the timer may miss by a little either way
		final long flushTime = interval.getFloorStartTime(System.currentTimeMillis() + interval.getMillis() / 2) - interval.getMillis();
		final long fromTime = System.nanoTime();
		for (final AgentSession session : sessions.values()) {
			ConnectionPool.getExecutor().submit(new Runnable() {
				public void run() {
					try {
						requestTransactions(session, flushTime, fromTime);
					} catch (IOException e) {
						LOG.warn("transactions of " + session.getVm().getVerbose() + ": " + e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Asks the session's agent for its transaction data and hands it on: the VM's transaction
	 * trees (the finished and the pending transactions) and end-user transactions are stored for
	 * the interval starting at flushTime and counted in the VM's telemetry, merged by the recorder
	 * of the VM's group, which stores the group once all its VMs reported, and counted by the
	 * group's policy triggers.
	 */
	public void requestTransactions(AgentSession session, final long flushTime, long fromTime) throws IOException {
		final DataSetResult result = (DataSetResult) session.getAgentConnection().getSessionData(SessionId.DATA_SET, new SnapshotRequest(flushTime));
		final VM vm = session.getVm();
		vmsByInstanceId.put(result.getInstanceId(), vm);
		// Names and call sites are counted into the name table as the agent's trees are built.
		ProcessedTransaction[] trees = query(ConnectionKind.DATA, new QueryTask<ProcessedTransaction[]>("error reading transactions of " + vm.getVerbose()) {
			@Override
			public ProcessedTransaction[] call(Connection con) throws Exception {
				try (IdAllocator ids = policyStore.getNameCache().openIdAllocator(con)) {
					TransactionTreeBuilder builder = new TransactionTreeBuilder(policyStore.getNameCache(), ids, callSites, treeListener);
					return new ProcessedTransaction[] {builder.buildTree(result.getTransactionTree(), result.getInstanceId()),
							builder.buildTree(result.getAdditionalTree(), result.getInstanceId())};
				}
			}
		});
		if (trees == null) {
			return;
		}
		Collection<EndUserTransaction> endUser = new ArrayList<>();
		for (Object transaction : result.getTransactionToEndUserData().values()) {
			endUser.add((EndUserTransaction) transaction);
		}
		TransactionTree current = toTree(trees[0]);
		policyStore.recordGroup(current, toTree(trees[1]), endUser, vm, flushTime, result.getRealInterval(), null, null, null);
		// the VM's own transactions and web requests, flushed with its group's
		policyStore.recordTimes(flushTime, fromTime, session.getSource(), current, result.getRealInterval());
		VmCacheNode group = session.getSource().getParent();
		// the recorder counts intervals: the one before has the number one less
		group.getTransactionRecorder().record(flushTime / TransactionDataInterval.getRecordingInterval().getMillis(), vm, trees[0], trees[1], endUser,
				flushTime, fromTime, result.getRealInterval(), policyStore);
		group.getRecorder().recordTransactions(trees[0], trees[1], this, flushTime, fromTime, vm);
	}

	private TransactionTree toTree(ProcessedTransaction root) {
		TransactionTree tree = new TransactionTree();
		root.visit(new com.torrenex.server.cache.series.TransactionTreeBuilder(policyStore).start(root, tree));
		return tree;
	}

	private final TransactionTreeBuilder.TreeListener treeListener = new TransactionTreeBuilder.TreeListener() {
		@Override
		public void onCallSiteDropped() {
			DATA_LOGGER.debug("call site dropped, too many call sites");
		}

		@Override
		public void onDescriptionCapped(String description) {
			DATA_LOGGER.debug("transaction name capped: " + description);
		}

		@Override
		public void onPayloadCapped(String description) {
			DATA_LOGGER.debug("payload name capped: " + description);
		}
	};

	/**
	 * Sends a request to the agent of the VM; fails when the VM has no connected session.
	 */
	private BaseResult request(VM vm, SessionId id, ConfigRef payload) throws IOException {
		if (!isConnected(vm)) {
			throw new IOException((vm == null ? "no vm" : vm.getVerbose()) + " is not connected");
		}
		return findSession(vm).getAgentConnection().getSessionData(id, payload);
	}

	/**
	 * An async request whose file result is stored in the export directory, named after the VM and
	 * the artifact with the extension of its type, and recorded as a snapshot file; each recipient
	 * gets an inbox item for it. The file arrives compressed and stays so where its type is stored
	 * compressed, else it is unpacked.
	 */
	private void requestFile(final VM vm, SessionId id, ConfigRef payload, final SnapshotFileType type, final String artifactName,
			final Collection<User> recipients) throws IOException {
		if (!isConnected(vm)) {
			throw new IOException((vm == null ? "no vm" : vm.getVerbose()) + " is not connected");
		}
		final String fileName = fileName(vm, artifactName, "." + type.getExtension());
		findSession(vm).getAgentConnection().readData(id, payload, new AgentConnection.ResponseCallback<SnapshotTransferResult>() {
			@Override
			public void onResponse(SnapshotTransferResult data) {
				if (data.getErrorMessage() != null && !data.getErrorMessage().isEmpty()) {
					LOG.warn(fileName + " of " + vm.getVerbose() + " failed: " + data.getErrorMessage());
					return;
				}
				try {
					File file = new File(getExportDir(), fileName);
					File packed = type.isExpanded() ? file : new File(file.getPath() + ".gz");
					data.writeTo(packed);
					long length = unpack(packed, type.isExpanded() ? null : file);
					SnapshotFile snapshotFile = inboxStore.addSnapshotFile(vm, type, artifactName, file, length);
					for (User user : snapshotFile == null ? Collections.<User>emptyList() : recipients) {
						inboxStore.storeSnapshot(user, snapshotFile, vm, null, type.toString());
					}
					LOG.info(fileName + " of " + vm.getVerbose() + " stored");
				} catch (IOException e) {
					LOG.error("could not store " + fileName + " of " + vm.getVerbose(), e);
				}
			}

			@Override
			public void onError(Throwable t) {
				LOG.error(fileName + " of " + vm.getVerbose(), t);
			}
		});
	}

	private static String fileName(VM vm, String artifact, String extension) {
		return (vm.getName() + "_" + artifact + "_" + System.currentTimeMillis()).replaceAll("[^\\w.-]", "_") + extension;
	}

	/**
	 * Reads the compressed file through and returns its uncompressed length; with a target, the
	 * content is written there and the compressed file deleted.
	 */
	private static long unpack(File packed, File target) throws IOException {
		long length = 0;
		byte[] buffer = new byte[65536];
		try (InputStream in = new GZIPInputStream(new FileInputStream(packed)); OutputStream out = target == null ? OutputStream.nullOutputStream() : new FileOutputStream(target)) {
			for (int n; (n = in.read(buffer)) > 0; length += n) {
				out.write(buffer, 0, n);
			}
		}
		if (target != null) {
			packed.delete();
		}
		return length;
	}

	/**
	 * Who gets the inbox item of a requested file: the user who asked for it, or every user for a
	 * trigger's action; nobody if the action makes no inbox item.
	 */
	private Collection<User> recipients(User user, ArtifactAction action) {
		if (!action.isCreateInboxItem()) {
			return Collections.emptyList();
		}
		return user != null ? Collections.singletonList(user) : userManager.getAllUsers();
	}

	// ----- trigger actions

	/**
	 * Adds an inbox item with the name and message to every user's inbox.
	 */
	public void addInboxItem(String name, String message, long time) {
		for (User user : userManager.getAllUsers()) {
			InboxItem item = new InboxItem();
			item.setLoginName(user.getLoginName());
			item.setDate(new Date(time));
			item.setName(name);
			item.setMessage(message);
			inboxStore.addItem(item);
		}
	}

	/**
	 * The heap dump or thread dump of a trigger's action; its inbox items go to every user.
	 */
	public void requestDump(VM vm, ArtifactAction action) {
		boolean heap = action instanceof HeapDumpAction;
		try {
			LOG.info("trigger requests " + action.getArtifactName() + " of " + vm.getVerbose());
			requestFile(vm, heap ? SessionId.HEAP_DUMP : SessionId.THREAD_DUMP, null, heap ? SnapshotFileType.HEAP_DUMP : SnapshotFileType.THREAD_DUMP,
					action.getArtifactName(), recipients(null, action));
		} catch (IOException e) {
			LOG.warn(action.getArtifactName() + " of " + vm.getVerbose() + ": " + e.getMessage());
		}
	}

	/**
	 * A memory snapshot (the heap histogram) of the VM, taken in the background.
	 */
	public void takeMemorySnapshot(final VM vm) {
		ForkJoinPool.commonPool().execute(() -> {
			if (snapshotService.createSnapshot(vm) == null) {
				LOG.warn("no memory snapshot of " + vm.getVerbose());
			}
		});
	}

	private FrequencyUnit getFrequencyUnit() {
		return configManager.getGlobalConfig(false).getFrequencyUnit();
	}

	// ----- VmService

	@Override
	public List<com.torrenex.data.vmdata.Connection> getConnections() {
		List<com.torrenex.data.vmdata.Connection> result = new ArrayList<>();
		for (AgentSession session : sessions.values()) {
			result.add(session.getConnection());
		}
		return result;
	}

	@Override
	public DataStore getDataStore(VM vm) {
		AgentSession session = findSession(vm);
		return session == null ? null : session.getAgentConnection();
	}

	/**
	 * Every VM of the vm table, groups left out.
	 */
	@Override
	public Collection<VM> getVms() {
		List<VM> vms = query(ConnectionKind.DATA, new QueryTask<List<VM>>("could not list vms") {
			@Override
			public List<VM> call(Connection con) throws Exception {
				List<VM> result = new ArrayList<>();
				try (Statement select = con.createStatement();
						ResultSet rs = select.executeQuery("SELECT id, type, instanceId, hierarchyPath, hostName FROM " + TABLE_NAME)) {
					while (rs.next()) {
						VmType type = VmType.values()[rs.getInt(2)];
						if (type != VmType.GROUP) {
							result.add(new VM(type, rs.getLong(1), rs.getLong(3), rs.getString(4), rs.getString(5)));
						}
					}
				}
				return result;
			}
		});
		List<VM> result = new ArrayList<>();
		if (vms != null) {
			for (VM vm : vms) {
				VM known = vmsById.putIfAbsent(vm.getId(), vm);
				if (known == null) {
					vmsByIdentifier.put(vm.getQualifiedIdentifier(), vm);
				}
				result.add(known != null ? known : vm);
			}
		}
		return result;
	}

	@Override
	public Group<VmDataHolder> getVmDataGroup(VmFilter filter, SparkLineRange historyRange, Collection<TelemetryType> telemetryTypes) {
		Group<VmDataHolder> result = new Group<>(null, null);
		caches.collectInto(result, filter, historyRange, telemetryTypes, System.nanoTime(), System.currentTimeMillis(), getFrequencyUnit());
		return result;
	}

	@Override
	public VmDataHolder getVmData(VmFilter filter, VmIdentifier vmIdentifier, SparkLineRange historyRange, Collection<TelemetryType> telemetryTypes) {
		if (vmIdentifier.getType() == VmType.GROUP) {
			VmCacheNode node = caches.findChild(vmIdentifier, null);
			return node == null ? null : node.fetchData(filter, historyRange, telemetryTypes, System.nanoTime(), System.currentTimeMillis(), getFrequencyUnit());
		}
		VM vm = vmsByIdentifier.get(vmIdentifier);
		return vm == null ? null : getVmDataByVm(filter, vm, historyRange, telemetryTypes);
	}

	@Override
	public VmDataHolder getVmDataByVm(VmFilter filter, VM vm, SparkLineRange historyRange, Collection<TelemetryType> telemetryTypes) {
		AbstractTelemetryCache cache = caches.getNode(vm);
		return cache == null ? null : cache.fetchData(filter, historyRange, telemetryTypes, System.nanoTime(), System.currentTimeMillis(), getFrequencyUnit());
	}

	/**
	 * The loaded classes of the VM with their counts.
	 */
	@Override
	public Map<String, Integer> getCounters(VM vm) {
		try {
			return ((ClassIdsResult) request(vm, SessionId.CLASS_IDS, null)).getClassIds();
		} catch (IOException e) {
			LOG.warn("class ids of " + vm.getVerbose() + ": " + e.getMessage());
			return Collections.emptyMap();
		}
	}

	/**
	 * The MBean names of the VM; the session keeps the last names the agent sent.
	 */
	@Override
	public Collection<String> getMBeanNames(VM vm, boolean refresh) {
		try {
			return findSession(vm).resolveMBeans((MBeanNamesResult) request(vm, SessionId.MBEAN_NAMES, new ResetRequest(refresh)));
		} catch (IOException e) {
			LOG.warn("mbean names of " + vm.getVerbose() + ": " + e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * The methods of the named class.
	 */
	@Override
	public Collection<AttributeValue> getClassMethods(String className, VM vm) {
		try {
			return ((ClassMethodsResult) request(vm, SessionId.CLASS_METHODS, new ClassParameter(className))).getMethods();
		} catch (IOException e) {
			LOG.warn("methods of " + className + " in " + vm.getVerbose() + ": " + e.getMessage());
			return Collections.emptyList();
		}
	}

	@Override
	public void triggerGc(VM vm) {
		try {
			request(vm, SessionId.GC, null);
		} catch (IOException e) {
			LOG.warn("gc on " + vm.getVerbose() + ": " + e.getMessage());
		}
	}

	/**
	 * Starts recording of the VM's telemetries again.
	 */
	@Override
	public void startRecording(VM vm, User user) {
		LOG.info(user.getLoginName() + " starts recording of " + vm.getVerbose());
		caches.setVmActive(new ArrayDeque<>(Arrays.asList(splitHierarchyPath(vm.getParentIdentifier().getName()))), vm, true);
	}

	/**
	 * Stops recording of the VM's telemetries; it stays connected.
	 */
	@Override
	public void stopRecording(VM vm, User user) {
		LOG.info(user.getLoginName() + " stops recording of " + vm.getVerbose());
		caches.setVmActive(new ArrayDeque<>(Arrays.asList(splitHierarchyPath(vm.getParentIdentifier().getName()))), vm, false);
	}

	/**
	 * A JVMTI sampling run of the action's length; the snapshot goes to the export directory. The
	 * user is null for a trigger's action.
	 */
	@Override
	public void recordJps(VM vm, User user, RecordJpsAction recordJpsAction) {
		RecordingRequest request = new RecordingRequest((int) (recordJpsAction.getTimeUnit().getNanos(recordJpsAction.getTime()) / 1000000000L), false);
		request.setCpuData(true);
		recordArtifact(vm, user, recordJpsAction, SessionId.JVMTI_SAMPLE, request, SnapshotFileType.DATA);
	}

	/**
	 * A JFR recording of the action's length with its predefined profile or settings text; the
	 * file goes to the export directory. The user is null for a trigger's action.
	 */
	@Override
	public void recordJfr(VM vm, User user, RecordJfrAction recordJfrAction) {
		JfrRequest request = new JfrRequest(recordJfrAction.getArtifactName(),
				(int) (recordJfrAction.getTimeUnit().getNanos(recordJfrAction.getTime()) / 1000000000L),
				recordJfrAction.getConfigMode() == JfrConfigMode.PREDEFINED ? recordJfrAction.getProfileName().toString() : null,
				recordJfrAction.getSettings());
		recordArtifact(vm, user, recordJfrAction, SessionId.JFR_RECORDING, request, SnapshotFileType.JFR);
	}

	/**
	 * Asks the VM's agent for a recording whose file goes to the export directory.
	 */
	private void recordArtifact(VM vm, User user, ArtifactAction action, SessionId id, ConfigRef request, SnapshotFileType type) {
		String artifactName = action.getArtifactName();
		try {
			LOG.info((user == null ? "trigger" : user.getLoginName()) + " records " + artifactName + " of " + vm.getVerbose());
			requestFile(vm, id, request, type, artifactName, recipients(user, action));
		} catch (IOException e) {
			LOG.warn("recording " + artifactName + " on " + vm.getVerbose() + ": " + e.getMessage());
		}
	}

	/**
	 * Asks the VM's agent to sample the next calls of the transaction; their samples come back with
	 * the agent's sample batches.
	 */
	@Override
	public void setTransactionThreshold(VM vm, TransactionInfo info, int count) {
		try {
			request(vm, SessionId.TRANSACTION_SAMPLES, new TransactionSamplesRequest(info.getName(), info.getType(), count));
		} catch (IOException e) {
			LOG.warn(count + " samples of " + info + " on " + vm.getVerbose() + ": " + e.getMessage());
		}
	}

	/**
	 * Detaches the VM for the profiler on the given port; 0 lets the agent choose one.
	 */
	@Override
	public void detachForZendeNo(VM vm, int port, User user) {
		try {
			LOG.info(user.getLoginName() + " detaches " + vm.getVerbose() + " for ZendeNo");
			request(vm, SessionId.DETACH_FOR_ZENDENO, new DetachRequest(port, port == 0));
		} catch (IOException e) {
			LOG.warn("detach of " + vm.getVerbose() + ": " + e.getMessage());
		}
	}

	/**
	 * The transactions of the group or VM for the dashboard; none for an unknown group.
	 */
	@Override
	public Collection<DashboardTransaction> getDashboardTransactions(SparkLineRange range, VmIdentifier identifier) {
		VmCacheNode node = caches.findChild(identifier, null);
		return node == null ? Collections.<DashboardTransaction>emptyList() : node.getDashboardUpdater().getTransactions(range);
	}

	/**
	 * The threshold violations within the range, per VM and summed up per group.
	 */
	@Override
	public Group<Map<ThresholdIdentifier, ViolationCount>> getThresholdStatus(SparkLineRange range) {
		Group<Map<ThresholdIdentifier, ViolationCount>> result = new Group<>(HashMap.class, null);
		caches.collectStatistics(System.nanoTime(), range, result);
		return result;
	}

	@Override
	public DashboardTimeline getDashboardTimeline(SparkLineRange range, VmIdentifier identifier, TimelineType timelineType) {
		VmCacheNode node = caches.findChild(identifier, null);
		return node == null ? null : node.getDashboardUpdater().getTimeline(range, timelineType, System.nanoTime());
	}

	/**
	 * The folder "export" of the data directory, where snapshots requested from agents are stored.
	 */
	@Override
	public File getExportDir() {
		File dir = new File(Settings.getDataDirectory(), "export");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Forgets the VMs read so far, so they are read from the vm table again.
	 */
	@Override
	public void reset() {
		vmsById.clear();
		vmsByIdentifier.clear();
	}

	@Override
	public boolean isConnected(VM vm) {
		AgentSession session = findSession(vm);
		return session != null && session.getAgentConnection().isConnected();
	}

	@Override
	public VM getSelectedVm() {
		return getDefaultVm();
	}

	@Override
	public Collection<VM> getVmsByIds(long[] ids) {
		List<VM> result = new ArrayList<>();
		for (long id : ids) {
			VM vm = getVm(id);
			if (vm != null) {
				result.add(vm);
			}
		}
		return result;
	}

	/**
	 * The connected VMs that are the given one or lie below it, as the instances of a pool or the
	 * members of a group.
	 */
	@Override
	public Collection<VM> getRelatedVms(VM vm) {
		List<VM> result = new ArrayList<>();
		for (VM connected : sessions.keySet()) {
			if (isConnected(connected) && (connected.equals(vm) || vm.getHierarchyPath().isEmpty()
					|| connected.getHierarchyPath().startsWith(vm.getHierarchyPath() + VmIdentifier.SEPARATOR))) {
				result.add(connected);
			}
		}
		return result;
	}

	/**
	 * An HPROF heap dump when freeze is set, else a thread dump as text; the file goes to the
	 * export directory and the snapshot files when the agent sends it.
	 */
	@Override
	public void exportSnapshot(VM vm, boolean freeze) throws IOException {
		SnapshotFileType type = freeze ? SnapshotFileType.HEAP_DUMP : SnapshotFileType.THREAD_DUMP;
		requestFile(vm, freeze ? SessionId.HEAP_DUMP : SessionId.THREAD_DUMP, null, type, type.toString(), Collections.<User>emptyList());
	}

	/**
	 * Drops the caches of VMs that have been gone too long.
	 */
	@Override
	public void refresh() {
		caches.evictExpired(System.nanoTime());
	}

	/**
	 * Whether the profiler's agent is present in the VM; null when it can't be asked.
	 */
	@Override
	public ZendeNoStatus getZendeNoStatus(VM vm) {
		try {
			return ((CheckForZendeNoResult) request(vm, SessionId.CHECK_FOR_ZENDENO, null)).getStatus();
		} catch (IOException e) {
			LOG.warn("zendeno check of " + vm.getVerbose() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The names of the loaded classes; fromBean also lists those normally left out.
	 */
	@Override
	public Collection<String> getClassNames(VM vm, boolean fromBean) {
		try {
			return ((ClassNamesResult) request(vm, SessionId.CLASS_NAMES, new ClassNamesRequest(fromBean))).getClassNames();
		} catch (IOException e) {
			LOG.warn("class names of " + vm.getVerbose() + ": " + e.getMessage());
			return Collections.emptyList();
		}
	}

	/**
	 * The MBean's info (fromBean) and attribute values (noCache); null when it can't be read.
	 */
	@Override
	public MBeanResult getBeanInfo(VM vm, String name, boolean fromBean, boolean noCache) {
		try {
			return (MBeanResult) request(vm, SessionId.MBEAN_DATA, new MBeanDataRequest(name, fromBean, noCache));
		} catch (IOException e) {
			LOG.warn("mbean " + name + " of " + vm.getVerbose() + ": " + e.getMessage());
			return null;
		}
	}

	@Override
	public OperationResult invokeOperation(VM vm, String code, MBeanOperationInfo operationInfo, Object[] params) {
		try {
			return (OperationResult) request(vm, SessionId.MBEAN_OPERATION, new OperationRequest(code, operationInfo, params));
		} catch (IOException e) {
			return new RequestFailure(e);
		}
	}

	@Override
	public ErrorInfo setAttribute(VM vm, String name, MBeanAttributeInfo attributeInfo, Object attributeValue) {
		try {
			return (ErrorInfo) request(vm, SessionId.MBEAN_ATTRIBUTE, new AttributeRequest(name, attributeInfo, attributeValue));
		} catch (IOException e) {
			return new RequestFailure(e);
		}
	}

	/**
	 * A request that did not reach the agent, told as the error of its result.
	 */
	private static class RequestFailure implements OperationResult {

		private final String message;
		private final String stackTrace;

		RequestFailure(IOException e) {
			message = e.getMessage() == null || e.getMessage().isEmpty() ? e.getClass().getName() : e.getMessage();
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			stackTrace = trace.toString();
		}

		@Override
		public String getMessage() {
			return message;
		}

		@Override
		public String getStackTrace() {
			return stackTrace;
		}

		@Override
		public Object getResult() {
			return null;
		}
	}
}
