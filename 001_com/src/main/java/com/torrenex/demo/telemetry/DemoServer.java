/*
 * Serves the client-facing server API from generated, in-process data instead of monitored VMs.
 * The constructor builds one seeded Random and hands this server to a DataStore,
 * TransactionService, SimulatedTelemetry, SampleDataGenerator and DashboardDataGenerator, and most
 * query methods forward to one of them. SimulatedTelemetry, for one, reads getServerTime and
 * getRandom back from this server. Snapshot size, snapshot streams, availability and view settings
 * go to an AgentService session made by the injected SessionFactory, and remote objects are
 * exported through the assisted LogServer. The instance adds itself to the ServerRegistry when
 * built and removes itself on logout. Many write and action methods do nothing, and several
 * queries return null, empty collections or fixed values.
 */
package com.torrenex.demo.telemetry;

import com.welneria.framework.events.ViolationCount;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.torrenex.agent.base.mbean.MBeanCodec;
import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.mbean.ErrorInfo;
import com.torrenex.agent.mbean.MBeanDataResult;
import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.agent.mbean.OperationResult;
import com.torrenex.agent.result.ZendeNoStatus;
import com.torrenex.agent.result.AttributeValue;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.util.BeanChangeSet;
import com.torrenex.util.Direction;
import com.torrenex.core.update.ReleaseInfo;
import com.torrenex.core.update.UpdateInfo;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.external.ExternalConfig;
import com.torrenex.data.config.external.ServerInitConfig;
import com.torrenex.data.config.sets.ActionSet;
import com.torrenex.data.config.sets.FilterSet;
import com.torrenex.data.config.sets.PackageSet;
import com.torrenex.data.config.sets.TelemetrySet;
import com.torrenex.data.config.sets.ThresholdSet;
import com.torrenex.data.config.sets.TransactionDefSet;
import com.torrenex.data.config.sets.TriggerSet;
import com.torrenex.data.config.triggers.actions.RecordJfrAction;
import com.torrenex.data.config.triggers.actions.RecordJpsAction;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.dashboard.TimelineType;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.ContainerVertexType;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.sampling.SampleTransactionNameSource;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotAvailableState;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.transactions.CapType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.user.InboxItem;
import com.torrenex.data.user.LicenseKey;
import com.torrenex.data.user.User;
import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.data.vmdata.CustomTelemetryInfo;
import com.torrenex.data.vmdata.CustomTelemetryNodeIdentifier;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.auth.AbstractServer;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.LogServer;
import com.torrenex.remote.api.ServerRegistry;
import com.torrenex.remote.api.SessionFactory;
import com.torrenex.logs.LogFile;
import com.torrenex.logs.LogTailer;
import com.torrenex.logs.LogType;
import com.torrenex.logs.RemoteLogTail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.security.auth.login.CredentialException;

public class DemoServer extends AbstractServer {

	/**
	 * Session user passed in at construction; getCurrentUser and getOnlineUsers answer from this
	 * field, and setCurrentUser does not change it.
	 */
	private User user;
	private LogServer remoteExporter;
	private ServerRegistry serverRegistry;
	/**
	 * Shared random source for the generators. Because it is seeded with the constant from
	 * getSeed, the same sequence of draws gives the same data each run. The values a generator
	 * gets still depend on the order of requests, since SimulatedTelemetry draws from it only on
	 * the first request for each telemetry id.
	 */
	private Random random;

	/**
	 * Held only in memory. getGlobalConfig hands back this same instance, and setGlobalConfig
	 * replaces the reference.
	 */
	private GlobalConfig globalConfig = new GlobalConfig();
	private DataStore dataStore;
	private AgentService snapshotSource;
	private TransactionService transactionService;
	private SimulatedTelemetry telemetryFeed;
	private SampleDataGenerator sampleService;
	private DashboardDataGenerator dashboardService;

	/**
	 * Guice supplies the user and the LogServer per instance through the assisted factory, and the
	 * registry and session factory from the injector. The Random is assigned before the helpers
	 * are built, so a helper that calls getRandom while being constructed sees it. Registering
	 * with the ServerRegistry comes last, after every field is set.
	 */
	@Inject
	public DemoServer(@Assisted User user, @Assisted LogServer remoteExporter, ServerRegistry serverRegistry, SessionFactory snapshotSourceFactory) {
		this.user = user;
		this.remoteExporter = remoteExporter;
		this.serverRegistry = serverRegistry;
		this.random = new Random(getSeed());
		dataStore = new DataStore(this);
		transactionService = new TransactionService(this);
		telemetryFeed = new SimulatedTelemetry(this);
		sampleService = new SampleDataGenerator(this);
		dashboardService = new DashboardDataGenerator(this);
		// The session is created for the same user and exporter, so snapshot streams and
		// availability reflect that session rather than the generated data.
		snapshotSource = snapshotSourceFactory.createSession(user, remoteExporter);
		// Counterpart of logout, which removes this instance from the same registry.
		serverRegistry.addConnection(this);
	}

	public Random getRandom() {
		return random;
	}

	/**
	 * Protected so a subclass can return another seed and get a different but still repeatable
	 * data set.
	 */
	protected long getSeed() {
		return 1234567890L;
	}

	public List<VM> getVms() {
		return dataStore.getVms();
	}

	@Override
	public boolean isAvailable() throws RemoteException {
		return snapshotSource.isAvailable();
	}

	@Override
	public Collection<InboxItem> getInbox() throws RemoteException {
		return dataStore.getInboxItems();
	}

	@Override
	public long getSnapshotSize(SnapshotFile f) throws RemoteException, FileNotFoundException {
		return snapshotSource.getSnapshotSize(f);
	}

	@Override
	public RemoteInputStream openSnapshotStream(SnapshotFile f) throws RemoteException, FileNotFoundException {
		return snapshotSource.openSnapshotStream(f);
	}

	/**
	 * Only removes this instance from the registry; the snapshot session and the generated caches
	 * are left as they are.
	 */
	@Override
	public void logout() throws RemoteException {
		serverRegistry.removeConnection(this);
	}

	@Override
	public User getCurrentUser() {
		return user;
	}

	@Override
	public UpdateInfo getLatestUpdate() throws RemoteException {
		return new UpdateInfo("1.0", "1.1");
	}

	@Override
	public ReleaseInfo getInstalledRelease() throws RemoteException {
		return new ReleaseInfo("1.0", "1000");
	}

	@Override
	public void setViewSettings(ViewSettings viewSettings) throws RemoteException {
		snapshotSource.setViewSettings(viewSettings);
	}

	/**
	 * Wraps the user as a change set whose first list holds just that user and whose other two
	 * lists are empty, and hands it to saveConfigs, which forwards it to the DataStore.
	 */
	@Override
	public void setCurrentUser(User user) throws RemoteException {
		saveConfigs(new BeanChangeSet<User>(Collections.singleton(user), Collections.emptyList(), Collections.emptyList(), User.class));
	}

	@Override
	public List<LogFile> queryEntries(LogType logType) throws RemoteException {
		return new ArrayList<>();
	}

	/**
	 * Creates a new LogTailer for the given name on every call.
	 */
	@Override
	public RemoteLogTail lookupEntry(String name) throws RemoteException {

		return new LogTailer(name);
	}

	@Override
	public Collection<User> getUsers() throws RemoteException {
		return dataStore.getUsers();
	}

	@Override
	public Collection<User> getOnlineUsers() throws RemoteException {
		return Collections.singleton(user);
	}

	@Override
	public Collection<LicenseKey> getLicenseKeys() {
		return dataStore.getLicenseKeys();
	}

	/**
	 * The withAgentConfigs flag has no effect; the stored instance is returned either way.
	 */
	@Override
	public GlobalConfig getGlobalConfig(boolean withAgentConfigs) throws RemoteException {
		return globalConfig;
	}

	@Override
	public void setServerInitConfig(ServerInitConfig config) throws RemoteException, CredentialException {
	}

	@Override
	public void setGlobalConfig(GlobalConfig globalConfig) throws RemoteException {
		this.globalConfig = globalConfig;
	}

	@Override
	public Collection<GroupConfig> getGroupConfigs() throws RemoteException {
		return dataStore.getGroupConfigs();
	}

	@Override
	public void saveGroupConfigs(BeanChangeSet<GroupConfig> configs) throws RemoteException {
		saveConfigs(configs);
	}

	/**
	 * A new, empty set on every call, so callers may modify it.
	 */
	@Override
	public EnumSet<CapType> getCapabilities() throws RemoteException {
		return EnumSet.noneOf(CapType.class);
	}

	@Override
	public void reset() throws RemoteException {
	}

	@Override
	public ExternalConfig parseExternalConfig(byte[] b) throws IOException {
		return null;
	}

	/**
	 * Single entry point for config changes; setCurrentUser and saveGroupConfigs both end up here.
	 */
	@Override
	public void saveConfigs(BeanChangeSet<? extends AbstractXmlBean> changeSet) throws RemoteException {
		dataStore.saveConfigs(changeSet);
	}

	@Override
	public Collection<TransactionDefSet> getTransactionDefSets() throws RemoteException {
		return dataStore.getTransactionDefSets();
	}

	@Override
	public Collection<ThresholdSet> getThresholdSets() throws RemoteException {
		return dataStore.getThresholdSets();
	}

	@Override
	public Collection<TriggerSet> getTriggerSets() throws RemoteException {
		return dataStore.getTriggerSets();
	}

	@Override
	public Collection<ActionSet> getActionSets() throws RemoteException {
		return dataStore.getActionSets();
	}

	@Override
	public Collection<FilterSet> getFilterSets() throws RemoteException {
		return dataStore.getFilterSets();
	}

	@Override
	public Collection<PackageSet> getPackageSets() throws RemoteException {
		return dataStore.getPackageSets();
	}

	@Override
	public Collection<TelemetrySet> getTelemetrySets() throws RemoteException {
		return dataStore.getTelemetrySets();
	}

	/**
	 * The filter and range are forwarded, and sparkLineTypes is not passed on.
	 */
	@Override
	public Group<VmDataHolder> getVmGroup(VmFilter type, SparkLineRange telemetryRange, Collection<TelemetryType> sparkLineTypes) throws RemoteException {
		return dataStore.getVmGroup(type, telemetryRange);
	}

	@Override
	public VmDataHolder getVmTelemetry(VM vm, SparkLineRange telemetryRange, Collection<TelemetryType> sparkLineTypes) throws RemoteException {
		// no VM stands for all VMs, as on the server
		return getVmDataById(vm == null ? VmIdentifier.ROOT_GROUP_IDENTIFIER : vm.getQualifiedIdentifier(), telemetryRange, sparkLineTypes);
	}

	@Override
	public VmDataHolder getVmDataById(VmIdentifier identifier, SparkLineRange telemetryRange, Collection<TelemetryType> sparkLineTypes) throws RemoteException {
		// The CONNECTED filter is used whatever VM is asked for, so the lookup below only sees
		// that group tree.
		Group<VmDataHolder> group = dataStore.getVmGroup(VmFilter.CONNECTED, telemetryRange);
		if (identifier.isRoot()) {
			// A root identifier returns the data of the top group itself, without splitting the
			// name.
			return group.getData();
		} else {
			Group<VmDataHolder> current = group;
			// The name is a slash-separated path. Every segment but the last is treated as a
			// group, and only the last keeps the identifier's own type. For "a/b/vm1" this looks
			// up group "a", then group "b", then the VM "a/b/vm1" among the VMs of "b", else a
			// child "vm1" with the requested type. Missing nodes are created along the way rather
			// than reported.
			String[] parts = identifier.getName().split("/");
			for (int i = 0; i < parts.length; i++) {
				if (i == parts.length - 1) {
					// At the last segment the VMs of the current group are compared by their full
					// qualified identifier, not by the segment text, so a VM is found only when
					// its whole path and type match.
					for (Map.Entry<VM, VmDataHolder> vm : current.getVmDataMap().entrySet()) {
						if (vm.getKey().getQualifiedIdentifier().equals(identifier)) {
							return vm.getValue();
						}
					}
					current = current.getOrCreateGroupChild(new VmIdentifier(parts[i], identifier.getType()));
				} else {
					current = current.getOrCreateGroupChild(new VmIdentifier(parts[i], VmType.GROUP));
				}
			}
			// Reached only when no VM matched, so this is the data of the group child created or
			// found for the last segment.
			return current.getData();
		}
	}

	@Override
	public Map<String, TelemetryType> getTelemetryTypes() {
		return dataStore.getTelemetryTypes();

	}

	public List<TelemetryType> getTelemetryTypeList() {
		return dataStore.getTelemetryTypeList();
	}

	/**
	 * Returns the same collection source as getAllVms; no running filter is applied.
	 */
	@Override
	public Collection<VM> getRunningVms() throws RemoteException {
		return dataStore.getAllVms();
	}

	@Override
	public Collection<VM> getAllVms() throws RemoteException {
		return dataStore.getAllVms();
	}

	/**
	 * The node's name serves as the telemetry id, and the window ends at time and reaches back one
	 * interval extent. With an extent of 3,600,000 ms and time T, the series is cut from T -
	 * 3,600,000 to T. The VM is not consulted.
	 */
	@Override
	public TelemetryData getCustomTelemetry(VM vm, CustomTelemetryNodeIdentifier identifier, TelemetryInterval period, long time) throws RemoteException {
		return telemetryFeed.getTelemetry(identifier.getName(), time - period.getTimeExtent(), time);
	}

	/**
	 * Offers one MBEAN node named DataStore.CUSTOM_TELEMETRY with an empty map, so
	 * getCustomTelemetry for that node generates and caches a series under that name.
	 */
	@Override
	public CustomTelemetryInfo getCustomTelemetryInfo() throws RemoteException {
		return new CustomTelemetryInfo(List.of(new CustomTelemetryNodeIdentifier(DataStore.CUSTOM_TELEMETRY, CustomTelemetryNodeIdentifier.Type.MBEAN)),
				Collections.emptyMap());
	}

	@Override
	public void setFeatureFlags(Map<String, Boolean> changes) throws RemoteException {
	}

	@Override
	public Collection<String> getFeatureNames() throws RemoteException {
		return Collections.emptyList();
	}

	/**
	 * Shares the same per-id series cache as getCustomTelemetry. The VM is not consulted, so every
	 * VM shows the same curves for a given id.
	 */
	@Override
	public TelemetryData getTelemetry(VM vm, String telemetryId, TelemetryInterval timeFrame, long time) throws RemoteException {
		return telemetryFeed.getTelemetry(telemetryId, time - timeFrame.getTimeExtent(), time);
	}

	@Override
	public Map<String, Integer> getVmCounters(VM vm) throws RemoteException {
		return null;
	}

	/**
	 * queryNames with null name and null query returns every MBean registered in the platform
	 * server, converted to their string form.
	 */
	@Override
	public Collection<String> getVmNames(VM vm, boolean search) throws RemoteException {
		// The simulated VMs show the MBeans of this JVM.
		return ManagementFactory.getPlatformMBeanServer().queryNames(null, null).stream().map(ObjectName::toString).collect(Collectors.toList());
	}

	@Override
	public Collection<AttributeValue> getProbes(String objectName, VM vm) throws RemoteException {
		return null;
	}

	@Override
	public Collection<SnapshotFile> getSnapshotFiles(SnapshotFileType type, VM vm) {
		return dataStore.getSnapshotFiles(type, vm);
	}

	@Override
	public SnapshotFile getSnapshotFile(long id) throws RemoteException {
		return dataStore.getSnapshotFile(id);
	}

	@Override
	public Snapshot getLatestSnapshot(VM vm) throws RemoteException {
		return dataStore.getLatestSnapshot(vm);
	}

	@Override
	public SnapshotAvailableState getSnapshotAvailability(VM vm, SnapshotType type, long refTime) throws RemoteException {
		return dataStore.getSnapshotState(type, refTime, vm);
	}

	@Override
	public Snapshot getSnapshot(VM vm, SnapshotType type, long refTime, Direction dir) throws RemoteException {
		return dataStore.getSnapshot(vm, type, refTime, dir);
	}

	/**
	 * Returns every snapshot the DataStore lists for the VM and type; minTime and maxTime are not
	 * applied here, and listSnapshots below does the time filtering.
	 */
	@Override
	public Collection<Snapshot> getSnapshots(VM vm, SnapshotType type, long minTime, long maxTime) throws RemoteException {
		return dataStore.listSnapshots(vm, type);
	}

	/**
	 * Only the interval and time reach the service; vm, dataType and mode are not passed on.
	 */
	@Override
	public TransactionCursor getTimedTransactionCursor(VM vm, TransactionTreeInterval interval, TransactionDataType dataType, long time, TimeRequirement mode)
			throws RemoteException {
		return transactionService.getTransactionCursor(interval, time);
	}

	@Override
	public TransactionCursor openTransactionCursor(VM vm, TransactionTreeInterval interval, TransactionDataType dataType) throws RemoteException {
		return transactionService.openTransactionCursor(interval);
	}

	@Override
	public TransactionCursor refineTransactionCursor(TransactionCursor cursor, VM vm, TransactionTreeInterval interval) throws RemoteException {
		return transactionService.refineTransactionCursor(cursor, interval);
	}

	/**
	 * Both tree methods return the same result for a cursor; the transformation flags are not
	 * passed on.
	 */
	@Override
	public TransactionTreeData getTransactionTree(TransactionCursor cursor, boolean useTransformation, boolean transform) throws RemoteException {
		return transactionService.getTransactionTree(cursor);
	}

	@Override
	public TransactionTreeData getTransactionTreeSimple(TransactionCursor cursor, boolean transform) throws RemoteException {
		return transactionService.getTransactionTree(cursor);

	}

	@Override
	public ProbeHotspots getProbeHotspots(TransactionCursor cursor, boolean transform, int index) throws RemoteException {
		return transactionService.getProbeHotspots(cursor, index);
	}

	@Override
	public TransactionCursor filterTransactions(TransactionCursor cursor, Direction dir) throws RemoteException {
		return transactionService.filterTransactionCursor(cursor, dir);
	}

	@Override
	public TransactionGraph getTransactionGraph(TransactionCursor cursor) throws RemoteException {
		return transactionService.getTransactionGraph(cursor);
	}

	/**
	 * When the target vertex is a probe, JDBC probe data for the cursor is returned whatever probe
	 * the vertex stands for. In every other case, including a null target, the cursor's
	 * transaction data is returned. The source vertex is not consulted.
	 */
	@Override
	public TransactionData getTransactionData(TransactionCursor cursor, ContainerVertex from, ContainerVertex to) throws RemoteException {
		if (to != null && to.getVertexType() == ContainerVertexType.PROBE) {
			return transactionService.getProbeData(cursor, TorrenexProbe.JDBC.getProbeType());
		} else {
			return transactionService.getTransactionData(cursor);
		}
	}

	@Override
	public TransactionTreeData getTransactionTreeBetween(TransactionCursor cursor, ContainerVertex from, ContainerVertex to) throws RemoteException {
		return transactionService.getTransactionTreeData(cursor);
	}

	@Override
	public TransactionTreeData getTransactionTreeFor(TransactionCursor cursor, ContainerVertex vertex) throws RemoteException {
		return transactionService.getVertexTreeData(cursor, vertex);
	}

	@Override
	public TransactionData getTransactionDataFor(TransactionCursor cursor, ContainerVertex vertex) throws RemoteException {
		return transactionService.getVertexTransactionData(cursor, vertex);
	}

	@Override
	public TransactionTreeData getTransactionTreeOf(TransactionCursor cursor, ContainerVertex vertex) throws RemoteException {
		return transactionService.getVertexChildren(cursor, vertex);
	}

	@Override
	public EndUserData getEndUserData(TransactionCursor cursor) throws RemoteException {
		return transactionService.getEndUserData(cursor);
	}

	@Override
	public void takeSnapshot(VM vm) throws RemoteException {
		try {
			// Blocks the calling thread for five seconds. On interruption the stack trace is
			// printed, the interrupt flag is restored and the method returns early.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void stopRecording(VM vm) throws RemoteException {
	}

	@Override
	public void startRecording(VM vm) throws RemoteException {
	}

	@Override
	public void runJpsAction(VM vm, RecordJpsAction action) throws RemoteException {
	}

	@Override
	public void runJfrAction(VM vm, RecordJfrAction action) throws RemoteException {
	}

	@Override
	public void setSamplingInterval(VM vm, int port) throws RemoteException {
	}

	@Override
	public void deleteSnapshots(Collection<Snapshot> snapshots) throws RemoteException {
	}

	@Override
	public SampleData getSamples(SampleCursor cursor) throws RemoteException {
		return sampleService.getSampleData(cursor);
	}

	@Override
	public Set<TransactionInfo> getSampledTransactions(VM vm, SampleTransactionNameSource source, PolicyEventType eventType) throws RemoteException {
		return sampleService.getTransactionInfos(source);
	}

	/**
	 * The tree is built from the sample range alone; the cursor is not passed on.
	 */
	@Override
	public CallTreeNode getSampleRange(SampleCursor cursor, long sampleStart, long sampleEnd) throws RemoteException {
		return sampleService.getTree(sampleStart, sampleEnd);
	}

	/**
	 * Interval and VM are not passed on, so every caller gets the same transaction list.
	 */
	@Override
	public Collection<DashboardTransaction> getDashboardTransactions(SparkLineRange interval, VmIdentifier vmIdentifier) throws RemoteException {
		return dashboardService.getTransactions();
	}

	@Override
	public Group<Map<ThresholdIdentifier, ViolationCount>> getDashboardThresholds(SparkLineRange interval) throws RemoteException {
		return dashboardService.getRootGroup();
	}

	/**
	 * Only the interval reaches the generator; the VM identifier and timeline type are not passed
	 * on.
	 */
	@Override
	public DashboardTimeline getDashboardTimeline(SparkLineRange interval, VmIdentifier vmIdentifier, TimelineType type) throws RemoteException {
		return dashboardService.getTimeline(interval);
	}

	@Override
	public Collection<TelemetryType> getAvailableTelemetryTypes() throws RemoteException {
		return dataStore.getAvailableTelemetryTypes();
	}

	/**
	 * Returns the same root group as getDashboardThresholds; the VM and time bounds are not passed
	 * on.
	 */
	@Override
	public Group<Map<ThresholdIdentifier,ViolationCount>> getVmThresholds(VM vm, long start, long end) throws RemoteException {
		return dashboardService.getRootGroup();
	}

	/**
	 * Alerts come from the last-day timeline, whatever start and end are given.
	 */
	@Override
	public List<Alert> getVmAlerts(VM vm, long start, long end) throws RemoteException {
		return dashboardService.getTimeline(SparkLineRange.LAST_DAY).getAlerts();
	}

	@Override
	public Collection<String> getVmAttributeNames(VM vm, boolean search) throws RemoteException
	{
		return null;
	}

	@Override
	public MBeanResult readMBeanAttribute(VM vmId, String richBeanId, boolean displayAttributes, boolean displayOperations) throws RemoteException
	{
		// This JVM's MBean, read back as an agent sends it.
		try {
			// A malformed name throws MalformedObjectNameException and an unknown one
			// InstanceNotFoundException. Both are JMExceptions and end up in the catch below.
			ObjectName name = new ObjectName(richBeanId);
			MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
			MBeanInfo info = mbeans.getMBeanInfo(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The stream is written in the layout MBeanDataResult.read parses: a true flag, then
			// the bean info, then another true flag and the attribute values. Changing the write
			// order or a flag breaks the read below. Info and values are written whatever
			// displayAttributes and displayOperations say.
			out.writeBoolean(true);
			MBeanCodec.writeBeanInfo(out, info);
			out.writeBoolean(true);
			MBeanCodec.writeBeanValues(out, info, MBeanRegistry.getAttributeValues(name, mbeans, info));
			MBeanDataResult result = new MBeanDataResult();
			// Reading back from the same bytes yields a result object built the same way as one
			// decoded from an agent's stream.
			result.read(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			return result;
		} catch (JMException | IOException e) {
			// JMX and stream errors are wrapped with the requested bean name as the message, so
			// the caller sees which name failed.
			throw new RemoteException(richBeanId, e);
		}
	}

	@Override
	public OperationResult invokeMBeanOperation(VM vm, String mbeanName, MBeanOperationInfo operation, Object[] params) throws RemoteException
	{
		return null;
	}

	@Override
	public ErrorInfo writeMBeanAttribute(VM vm, String mbeanName, MBeanAttributeInfo attribute, Object o) throws RemoteException
	{
		return null;
	}

	/**
	 * The histogram does not depend on the cursor.
	 */
	@Override
	public SampleHistogramData getSampleHistogram(SampleCursor cursor) throws RemoteException {
		return sampleService.getHistogramData();
	}

	@Override
	public SampleCursor filterSamples(SampleCursor cursor, final Direction dir) throws RemoteException {
		return sampleService.getAdjacentCursor(cursor, dir);
	}

	@Override
	public void setTransactionLimit(VM vm, TransactionInfo info, int numSamples) throws RemoteException {
	}

	/**
	 * Always starts at the generator's first cursor; the transaction, event type, VM, reference
	 * time and interval are not passed on.
	 */
	@Override
	public SampleCursor getTransactionSamples(TransactionInfo ti, PolicyEventType type, VM vm, long refTime, TransactionTreeInterval interval) throws RemoteException {
		return sampleService.getFirstCursor();
	}

	/**
	 * Collects snapshots into a map keyed by timestamp, in the order getSnapshots returns them,
	 * keeping only those inside the inclusive window. With minTime 100 and maxTime 200, timestamps
	 * 100 and 200 are kept and 201 is dropped. If two snapshots share a timestamp, the later one
	 * replaces the value, but the entry keeps the insertion position of the first.
	 */
	@Override
	protected LinkedHashMap<Long, Snapshot> listSnapshots(VM vm, SnapshotType type, long minTime, long maxTime) throws RemoteException {
		LinkedHashMap<Long, Snapshot> map = new LinkedHashMap<>();
		for (Snapshot snapshot : getSnapshots(vm, type, minTime, maxTime)) {
			long timestamp = snapshot.getTimestamp();
			if (timestamp >= minTime && timestamp <= maxTime) {
				map.put(timestamp, snapshot);
			}
		}
		return map;
	}

	@Override
	protected HeapData loadHeapData(Snapshot snapshot) throws RemoteException {
		return dataStore.loadHeapData(snapshot);
	}

	/**
	 * Export goes through the LogServer given at construction.
	 */
	@Override
	protected <T extends Remote> T exportRemote(T object) throws RemoteException {
		return remoteExporter.exportRemote(object);
	}

	/**
	 * Builds a fixed, long query text in which only the table number varies; tableId 7 gives
	 * "SELECT * from table_7 WHERE ..." followed by the same long conditions.
	 */
	public String buildQuery(int tableId) {
		return "SELECT * from table_" + tableId + " WHERE LONG_FUNCTION_NAME(long_column_name =\"A long value with many characters so that the table cell overflows\") AND lore_ipsum=\"dolor sit amet, consetetur sadipscing elitr, sed diam nonumy eirmod tempor invidunt\"";
	}

	@Override
	public boolean isMonitored(VM vm) throws RemoteException {
		return false;
	}

	@Override
	public void saveLicenseKeys(BeanChangeSet<LicenseKey> beanChangeSet) throws RemoteException
	{
	}

	@Override
	public void saveUsers(BeanChangeSet<User> beanChangeSet) throws RemoteException
	{

	}

	/**
	 * Returns an empty list for any ids, including an empty array.
	 */
	@Override
	public Collection<VM> getVmsByIds(long[] ids) throws RemoteException
	{
		return Collections.emptyList();
	}

	@Override
	public Collection<VM> getVmPeers(VM vm) throws RemoteException
	{
		return null;
	}

	/**
	 * A fixed status with two constant paths, the same for every VM.
	 */
	@Override
	public ZendeNoStatus getVmInfo(VM vm) throws RemoteException {
		return new ZendeNoStatus(true, "/opt/torrenex/agent", "/home/server/.torrenex");
	}


	@Override
	public void removeSnapshotFiles(BeanChangeSet<SnapshotFile> beanChangeSet) throws RemoteException
	{
	}

	@Override
	public void removeInboxItems(BeanChangeSet<InboxItem> beanChangeSet) throws RemoteException
	{
	}

	@Override
	public boolean isLocal() throws RemoteException {
		return false;
	}

	@Override
	public void resetCaps() throws RemoteException {
	}

	/**
	 * Returns the latest snapshot the DataStore already holds for the VM; no new snapshot is
	 * taken.
	 */
	@Override
	public Snapshot takeMemorySnapshot(VM vm) throws RemoteException {
		return dataStore.getLatestSnapshot(vm);
	}

	@Override
	public void runGarbageCollection(VM vm) throws RemoteException {
	}

	@Override
	public void requestHeapDump(VM vm) throws RemoteException {
	}

	@Override
	public void requestThreadDump(VM vm) throws RemoteException {
	}

	@Override
	public void deleteFiles(Collection<SnapshotFile> files) throws RemoteException {
	}
}
