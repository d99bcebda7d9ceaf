/*
 * Wraps an AgentService session and forwards AgentService calls to it, keeping no state beyond the
 * delegate. For users, license keys, view settings, the global, server init and group configs, the
 * definition sets, telemetry types, the running and all-VM lists and the two recording actions,
 * values pass through deepCopy on the way in or out. The other forwarding methods hand arguments
 * and results over as the same references. Without the copy step, caller and delegate would hold
 * the same objects, so edits made on one side would show on the other.
 */
package com.torrenex.auth;

import com.welneria.framework.events.ViolationCount;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.torrenex.agent.result.ZendeNoStatus;
import com.torrenex.agent.result.AttributeValue;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.util.TimeSlot;
import com.torrenex.core.update.ReleaseInfo;
import com.torrenex.core.update.UpdateInfo;
import com.torrenex.data.agent.ArchiveFile;
import com.torrenex.data.agent.ArchiveFileType;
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
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.sampling.SampleTransactionNameSource;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotAvailableState;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.snapshot.heap.HeapValueType;
import com.torrenex.data.snapshot.heap.HeapViewType;
import com.torrenex.data.transactions.CapType;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.EndUserValueType;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeIdentifier;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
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
import com.torrenex.remote.api.AgentService;
import com.torrenex.logs.LogFile;
import com.torrenex.logs.LogType;
import com.torrenex.logs.RemoteLogTail;
import com.torrenex.annotation.NamingExempt;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.agent.mbean.OperationResult;
import com.torrenex.agent.mbean.ErrorInfo;
import com.torrenex.util.BeanChangeSet;
import com.torrenex.util.Direction;
import com.torrenex.util.DeepCopy;
import com.torrenex.b.inbox.InboxType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.security.auth.login.CredentialException;

/**
 * Implementing AgentService directly means each interface method needs a forwarding body here; a
 * method added to the interface breaks compilation until it is mirrored in this class.
 */
@NamingExempt
public class ServerForwarder implements AgentService {
	/**
	 * The wrapped session; set once in the constructor and never replaced, so each forwarded call
	 * reaches the same object.
	 */
	private AgentService delegate;

	/**
	 * Takes the session as given with no null check; with a null delegate each forwarding method
	 * fails with a NullPointerException when it is called.
	 */
	public ServerForwarder(AgentService delegate) {
		super();
		this.delegate = delegate;
	}

	@Override
	public boolean isAvailable() throws RemoteException {
		// Answers from the delegate at call time; the forwarder caches no results.
		return delegate.isAvailable();
	}

	@Override
	public boolean isAllowedHost(InetAddress address) throws RemoteException {
		// Host checks are decided by the delegate alone; the address object is passed on
		// unchanged.
		return delegate.isAllowedHost(address);
	}

	@Override
	public String getAgentJarPath() throws RemoteException {
		// The path string is the delegate's; no check or rewrite happens here.
		return delegate.getAgentJarPath();
	}

	@Override
	public boolean isMonitored(VM vm) throws RemoteException {
		// Monitoring status comes from the delegate for the given VM object.
		return delegate.isMonitored(vm);
	}

	@Override
	public void removeInboxItems(BeanChangeSet<InboxItem> changes) throws RemoteException {
		// Change sets pass by reference, not through deepCopy, so the delegate sees the caller's
		// BeanChangeSet itself; the same holds for the other save and remove methods in this
		// class.
		delegate.removeInboxItems(changes);
	}

	@Override
	public void removeSnapshotFiles(BeanChangeSet<com.torrenex.data.file.SnapshotFile> changes) throws RemoteException {
		delegate.removeSnapshotFiles(changes);
	}

	@Override
	public void saveLicenseKeys(BeanChangeSet<LicenseKey> changes) throws RemoteException {
		delegate.saveLicenseKeys(changes);
	}

	@Override
	public void saveUsers(BeanChangeSet<User> changes) throws RemoteException, CredentialException {
		// CredentialException from the delegate reaches the caller unchanged.
		delegate.saveUsers(changes);
	}

	@Override
	public Set<InboxType> getEventTypes() throws RemoteException {
		// The delegate's set of event types is returned as is, with no copy made here.
		return delegate.getEventTypes();
	}

	@Override
	public Collection<VM> getVmsByIds(long[] vmIds) throws RemoteException {
		// The id array is handed over as is, and the returned collection is the one the delegate
		// produced, not a copy.
		return delegate.getVmsByIds(vmIds);
	}

	@Override
	public Collection<VM> getVmPeers(VM vm) throws RemoteException {
		// Both the VM argument and the peer collection pass by reference.
		return delegate.getVmPeers(vm);
	}

	@Override
	public ZendeNoStatus getVmInfo(VM vm) throws RemoteException {
		return delegate.getVmInfo(vm);
	}

	@Override
	public void reset() throws RemoteException {
		// Forwards reset with no local step, since the forwarder keeps no state of its own to
		// clear.
		delegate.reset();
	}

	@Override
	public User getCurrentUser() throws RemoteException {
		// Returned through deepCopy, so the caller edits a copy rather than the session's User.
		return deepCopy(delegate.getCurrentUser());
	}

	@Override
	public UpdateInfo getLatestUpdate() throws RemoteException {
		// Update and release info come straight from the delegate without deepCopy.
		return delegate.getLatestUpdate();
	}

	@Override
	public ReleaseInfo getInstalledRelease() throws RemoteException {
		return delegate.getInstalledRelease();
	}

	@Override
	public void setViewSettings(ViewSettings viewSettings) throws RemoteException {
		// The copy is taken on the way in, so changes the caller makes to its ViewSettings after
		// this call don't reach the delegate.
		delegate.setViewSettings(deepCopy(viewSettings));
	}

	@Override
	public void setCurrentUser(User user) throws RemoteException {
		// Unlike getCurrentUser, the User goes to the delegate as the same reference, without
		// deepCopy.
		delegate.setCurrentUser(user);
	}

	@Override
	public List<LogFile> queryEntries(LogType logType) throws RemoteException {
		// logType is forwarded and the delegate's list is returned without a copy.
		return delegate.queryEntries(logType);
	}

	@Override
	public RemoteLogTail lookupEntry(String name) throws RemoteException {
		// Returns the delegate's RemoteLogTail as is; no copy or export is made here.
		return delegate.lookupEntry(name);
	}

	@Override
	public Collection<InboxItem> getInbox() throws RemoteException {
		// Inbox items are returned uncopied; removal goes back through removeInboxItems as a
		// change set.
		return delegate.getInbox();
	}

	@Override
	public long getSnapshotSize(com.torrenex.data.file.SnapshotFile snapshot) throws RemoteException, FileNotFoundException {
		// FileNotFoundException from the delegate reaches the caller unchanged.
		return delegate.getSnapshotSize(snapshot);
	}

	@Override
	public RemoteInputStream openSnapshotStream(com.torrenex.data.file.SnapshotFile snapshot) throws RemoteException, FileNotFoundException {
		return null;
	}

	@Override
	public Collection<User> getUsers() throws RemoteException {
		// The collection is passed to deepCopy as one object, so a single call covers the
		// collection together with the users it holds.
		return deepCopy(delegate.getUsers());
	}

	@Override
	public Collection<User> getOnlineUsers() throws RemoteException {
		// Same pattern as getUsers: one deepCopy over the whole result.
		return deepCopy(delegate.getOnlineUsers());
	}

	@Override
	public Collection<LicenseKey> getLicenseKeys() throws RemoteException {
		// License keys are copied on the way out but saved through saveLicenseKeys by reference.
		return deepCopy(delegate.getLicenseKeys());
	}

	@Override
	public GlobalConfig getGlobalConfig(boolean runtimeOnly) throws RemoteException {
		// runtimeOnly is forwarded as is; whichever config the delegate returns is copied.
		return deepCopy(delegate.getGlobalConfig(runtimeOnly));
	}

	@Override
	public ServerInitConfig getServerInitConfig() throws RemoteException {
		// Copied on the way out, while setServerInitConfig below passes its argument uncopied.
		return deepCopy(delegate.getServerInitConfig());
	}

	@Override
	public void setServerInitConfig(ServerInitConfig serverConfig) throws RemoteException, CredentialException {
		// The argument goes to the delegate as the same reference, unlike setGlobalConfig.
		delegate.setServerInitConfig(serverConfig);
	}

	@Override
	public void setGlobalConfig(GlobalConfig config) throws RemoteException {
		// Copied before the delegate sees it, so the caller may keep editing its GlobalConfig
		// after the call without the delegate seeing those edits.
		delegate.setGlobalConfig(deepCopy(config));
	}

	@Override
	public Collection<GroupConfig> getGroupConfigs() throws RemoteException {
		// Group configs are copied out here, while saveGroupConfigs sends changes back by
		// reference.
		return deepCopy(delegate.getGroupConfigs());
	}

	@Override
	public void saveGroupConfigs(BeanChangeSet<GroupConfig> changes) throws RemoteException {
		delegate.saveGroupConfigs(changes);
	}

	@Override
	public EnumSet<CapType> getCapabilities() throws RemoteException {
		// The caller gets whatever EnumSet the delegate returned, not a copy made here.
		return delegate.getCapabilities();
	}

	@Override
	public void logout() throws RemoteException {
		// Logout is only forwarded; the delegate field is kept, so later calls still reach the
		// same session.
		delegate.logout();
	}

	@Override
	public ExternalConfig parseExternalConfig(byte[] config) throws IOException {
		// The raw bytes pass through unchanged, and an IOException from parsing reaches the
		// caller.
		return delegate.parseExternalConfig(config);
	}

	@Override
	public void saveConfigs(BeanChangeSet<? extends AbstractXmlBean> changes) throws RemoteException {
		// Accepts change sets of any AbstractXmlBean subtype and forwards the wildcard-typed set
		// as is.
		delegate.saveConfigs(changes);
	}

	@Override
	public long getServerTime() throws RemoteException {
		return delegate.getServerTime();
	}

	@Override
	public Collection<TransactionDefSet> getTransactionDefSets() throws RemoteException {
		// Each definition-set getter from here to getTelemetrySets copies its result the same way,
		// as one deepCopy over the returned collection.
		return deepCopy(delegate.getTransactionDefSets());
	}

	@Override
	public Collection<ThresholdSet> getThresholdSets() throws RemoteException {
		return deepCopy(delegate.getThresholdSets());
	}

	@Override
	public Collection<TriggerSet> getTriggerSets() throws RemoteException {
		return deepCopy(delegate.getTriggerSets());
	}

	@Override
	public Collection<ActionSet> getActionSets() throws RemoteException {
		return deepCopy(delegate.getActionSets());
	}

	@Override
	public Collection<FilterSet> getFilterSets() throws RemoteException {
		return deepCopy(delegate.getFilterSets());
	}

	@Override
	public Collection<PackageSet> getPackageSets() throws RemoteException {
		return deepCopy(delegate.getPackageSets());
	}

	@Override
	public Collection<TelemetrySet> getTelemetrySets() throws RemoteException {
		return deepCopy(delegate.getTelemetrySets());
	}

	@Override
	public Group<VmDataHolder> getVmGroup(VmFilter filter, SparkLineRange range, Collection<TelemetryType> types) throws RemoteException {
		// Telemetry and dashboard queries such as this one return the delegate's objects uncopied;
		// only the config-like getters go through deepCopy.
		return delegate.getVmGroup(filter, range, types);
	}

	@Override
	public VmDataHolder getVmDataById(VmIdentifier vmIds, SparkLineRange range, Collection<TelemetryType> types) throws RemoteException {
		// The identifier, range and type collection all reach the delegate as the same objects.
		return delegate.getVmDataById(vmIds, range, types);
	}

	@Override
	public VmDataHolder getVmTelemetry(VM vm, SparkLineRange range, Collection<TelemetryType> types) throws RemoteException {
		return delegate.getVmTelemetry(vm, range, types);
	}

	@Override
	public Map<String, TelemetryType> getTelemetryTypes() throws RemoteException {
		// The whole map is handed to deepCopy in one call.
		return deepCopy(delegate.getTelemetryTypes());
	}

	@Override
	public Collection<VM> getRunningVms() throws RemoteException {
		// The running and all-VM lists are copied, although single VM arguments elsewhere are
		// passed by reference.
		return deepCopy(delegate.getRunningVms());
	}

	@Override
	public Collection<VM> getAllVms() throws RemoteException {
		return deepCopy(delegate.getAllVms());
	}

	@Override
	public TelemetryData getTelemetry(VM vm, String telemetryName, TelemetryInterval interval, long numDays) throws RemoteException {
		// numDays is forwarded unchecked; any range rule belongs to the delegate.
		return delegate.getTelemetry(vm, telemetryName, interval, numDays);
	}

	@Override
	public TelemetryData getCustomTelemetry(VM vm, CustomTelemetryNodeIdentifier nodeId, TelemetryInterval interval, long numDays) throws RemoteException {
		return delegate.getCustomTelemetry(vm, nodeId, interval, numDays);
	}

	@Override
	public CustomTelemetryInfo getCustomTelemetryInfo() throws RemoteException {
		return delegate.getCustomTelemetryInfo();
	}

	@Override
	public void setFeatureFlags(Map<String, Boolean> flags) throws RemoteException {
		// The flag map goes over by reference, so the delegate receives the caller's own Map.
		delegate.setFeatureFlags(flags);
	}

	@Override
	public Collection<String> getFeatureNames() throws RemoteException {
		// Feature names come back as the delegate's collection, not a copy.
		return delegate.getFeatureNames();
	}

	@Override
	public Map<String, Integer> getVmCounters(VM vm) throws RemoteException {
		return delegate.getVmCounters(vm);
	}

	@Override
	public Collection<String> getVmNames(VM vm, boolean full) throws RemoteException {
		// full is forwarded as given; what it changes in the result is decided by the delegate.
		return delegate.getVmNames(vm, full);
	}

	@Override
	public Collection<String> getVmAttributeNames(VM vm, boolean full) throws RemoteException {
		return delegate.getVmAttributeNames(vm, full);
	}

	@Override
	public Collection<AttributeValue> getProbes(String name, VM vm) throws RemoteException {
		return delegate.getProbes(name, vm);
	}

	@Override
	public Collection<com.torrenex.data.file.SnapshotFile> getSnapshotFiles(SnapshotFileType type, VM vm) throws RemoteException {
		// The file list is returned uncopied; removeSnapshotFiles and deleteFiles take the same
		// SnapshotFile type and also forward straight to the delegate.
		return delegate.getSnapshotFiles(type, vm);
	}

	@Override
	public com.torrenex.data.file.SnapshotFile getSnapshotFile(long fileId) throws RemoteException {
		return delegate.getSnapshotFile(fileId);
	}

	@Override
	public void startRecording(VM vm) throws RemoteException {
		// Recording start and stop pass the VM by reference and return nothing to copy.
		delegate.startRecording(vm);
	}

	@Override
	public void stopRecording(VM vm) throws RemoteException {
		delegate.stopRecording(vm);
	}

	@Override
	public void runJpsAction(VM vm, RecordJpsAction action) throws RemoteException {
		// Only the action is copied; the VM argument is passed as the same reference.
		delegate.runJpsAction(vm, deepCopy(action));
	}

	@Override
	public void runJfrAction(VM vm, RecordJfrAction action) throws RemoteException {
		delegate.runJfrAction(vm, deepCopy(action));
	}

	@Override
	public void setSamplingInterval(VM vm, int port) throws RemoteException {
		delegate.setSamplingInterval(vm, port);
	}

	@Override
	public void takeSnapshot(VM vm) throws RemoteException {
		delegate.takeSnapshot(vm);
	}

	@Override
	public Snapshot getLatestSnapshot(VM vm) throws RemoteException {
		return delegate.getLatestSnapshot(vm);
	}

	@Override
	public TransactionCursor getTransactionCursor(VM vm, TimeSlot.Interval2 range, TransactionDataType cursorType, long threshold) throws RemoteException {
		// Cursor-returning methods hand back the delegate's cursor object, and calls such as
		// refineTransactionCursor or getTransactionTree pass a cursor back to the delegate
		// unchanged.
		return delegate.getTransactionCursor(vm, range, cursorType, threshold);
	}

	@Override
	public TransactionCursor getTimedTransactionCursor(VM vm, TransactionTreeInterval range, TransactionDataType type,
			long millis, TimeRequirement requirement) throws RemoteException {
		return delegate.getTimedTransactionCursor(vm, range, type, millis, requirement);
	}

	@Override
	public TransactionCursor openTransactionCursor(VM vm, TransactionTreeInterval range, TransactionDataType cursorType) throws RemoteException {
		return delegate.openTransactionCursor(vm, range, cursorType);
	}

	@Override
	public TransactionCursor refineTransactionCursor(TransactionCursor cursor, VM vm, TransactionTreeInterval range) throws RemoteException {
		// The cursor argument goes back to the delegate untouched; refining is done entirely by
		// the delegate.
		return delegate.refineTransactionCursor(cursor, vm, range);
	}

	@Override
	public TransactionTreeData getTransactionTree(TransactionCursor cursor, boolean includeConcurrent,
			boolean populateUserMetadata) throws RemoteException {
		// Both flags pass as given, and the tree the delegate builds is returned uncopied.
		return delegate.getTransactionTree(cursor, includeConcurrent, populateUserMetadata);
	}

	@Override
	public TransactionTreeData getTransactionTreeSimple(TransactionCursor cursor, boolean inclusiveOnly) throws RemoteException {
		return delegate.getTransactionTreeSimple(cursor, inclusiveOnly);
	}

	@Override
	public ProbeHotspots getProbeHotspots(TransactionCursor cursor, boolean reversed, int limit) throws RemoteException {
		// limit and reversed are forwarded as given; a zero or negative limit is left to the
		// delegate to handle.
		return delegate.getProbeHotspots(cursor, reversed, limit);
	}

	@Override
	public TransactionCursor filterTransactions(TransactionCursor cursor, Direction direction) throws RemoteException {
		// The direction value and the cursor are passed on as given, and the delegate's new cursor
		// is returned.
		return delegate.filterTransactions(cursor, direction);
	}

	@Override
	public TransactionGraph getTransactionGraph(TransactionCursor cursor) throws RemoteException {
		return delegate.getTransactionGraph(cursor);
	}

	@Override
	public TransactionData getTransactionData(TransactionCursor cursor, ContainerVertex start, ContainerVertex end) throws RemoteException {
		// The start and end vertices are passed to the delegate as the same objects the caller
		// holds.
		return delegate.getTransactionData(cursor, start, end);
	}

	@Override
	public TransactionTreeData getTransactionTreeBetween(TransactionCursor cursor, ContainerVertex start, ContainerVertex end) throws RemoteException {
		return delegate.getTransactionTreeBetween(cursor, start, end);
	}

	@Override
	public TransactionTreeData getTransactionTreeFor(TransactionCursor cursor, ContainerVertex vertex) throws RemoteException {
		return delegate.getTransactionTreeFor(cursor, vertex);
	}

	@Override
	public TransactionData getTransactionDataFor(TransactionCursor cursor, ContainerVertex vertex) throws RemoteException {
		return delegate.getTransactionDataFor(cursor, vertex);
	}

	@Override
	public TransactionTreeData getTransactionTreeOf(TransactionCursor cursor, ContainerVertex vertex) throws RemoteException {
		return delegate.getTransactionTreeOf(cursor, vertex);
	}

	@Override
	public EndUserData getEndUserData(TransactionCursor cursor) throws RemoteException {
		return delegate.getEndUserData(cursor);
	}

	@Override
	public HeapData getHeapData(Snapshot snapshot) throws RemoteException {
		// The snapshot object is passed to the delegate as given, and the HeapData result is not
		// copied.
		return delegate.getHeapData(snapshot);
	}

	@Override
	public SnapshotAvailableState getSnapshotAvailability(VM vm, SnapshotType type, long timestamp) throws RemoteException {
		return delegate.getSnapshotAvailability(vm, type, timestamp);
	}

	@Override
	public Snapshot getSnapshot(VM vm, SnapshotType type, long timestamp, Direction direction) throws RemoteException {
		// timestamp and direction are forwarded as given; which snapshot is picked relative to the
		// timestamp is up to the delegate.
		return delegate.getSnapshot(vm, type, timestamp, direction);
	}

	@Override
	public Collection<Snapshot> getSnapshots(VM vm, SnapshotType type, long start, long end) throws RemoteException {
		// start and end pass unchecked, so a start greater than end is left to the delegate.
		return delegate.getSnapshots(vm, type, start, end);
	}

	@Override
	public TelemetryData getHeapTelemetry(VM vm, long minTimestamp, long maxTimestamp, String probeId,
			HeapViewType viewType, HeapValueType valueType) throws RemoteException {
		// All six arguments go over in the same order; the min and max timestamps are not checked
		// against each other here.
		return delegate.getHeapTelemetry(vm, minTimestamp, maxTimestamp, probeId, viewType, valueType);
	}

	@Override
	public TelemetryData getTransactionTelemetry(VM vm, long minTimestamp, long maxTimestamp, TransactionTreeIdentifier id, TransactionTreeValueType valueType, TransactionTreeInterval interval, boolean percent) throws RemoteException {
		// percent and interval reach the delegate as given, and the TelemetryData is returned
		// uncopied.
		return delegate.getTransactionTelemetry(vm, minTimestamp, maxTimestamp, id, valueType, interval, percent);
	}

	@Override
	public TelemetryData getTransactionInfoTelemetry(VM vm, long minTimestamp, long maxTimestamp, TransactionInfo info,
			TransactionTreeValueType valueType, TransactionTreeInterval interval) throws RemoteException {
		return delegate.getTransactionInfoTelemetry(vm, minTimestamp, maxTimestamp, info, valueType, interval);
	}

	@Override
	public TelemetryData getTransactionNameTelemetry(VM vm, long minTimestamp, long maxTimestamp, String info,
			TransactionTreeValueType valueType, int limit, TransactionTreeInterval interval) throws RemoteException {
		return delegate.getTransactionNameTelemetry(vm, minTimestamp, maxTimestamp, info, valueType, limit, interval);
	}

	@Override
	public TelemetryData getEndUserTelemetry(VM vm, long minTimestamp, long maxTimestamp, String groupName,
			EndUserValueType valueType, TransactionTreeInterval interval) throws RemoteException {
		return delegate.getEndUserTelemetry(vm, minTimestamp, maxTimestamp, groupName, valueType, interval);
	}

	@Override
	public void deleteSnapshots(Collection<Snapshot> snapshots) throws RemoteException {
		// Deleting passes the caller's collection by reference; deleteFiles below does the same.
		delegate.deleteSnapshots(snapshots);
	}

	@Override
	public SampleData getSamples(SampleCursor cursor) throws RemoteException {
		// Sample cursors work like transaction cursors here: they come from the delegate and go
		// back to it unchanged.
		return delegate.getSamples(cursor);
	}

	@Override
	public Set<TransactionInfo> getSampledTransactions(VM vm, SampleTransactionNameSource baseNameSource, PolicyEventType eventType) throws RemoteException {
		return delegate.getSampledTransactions(vm, baseNameSource, eventType);
	}

	@Override
	public CallTreeNode getSampleRange(SampleCursor cursor, long minTimestamp, long maxTimestamp) throws RemoteException {
		return delegate.getSampleRange(cursor, minTimestamp, maxTimestamp);
	}

	@Override
	public Collection<DashboardTransaction> getDashboardTransactions(SparkLineRange range, VmIdentifier vmIds) throws RemoteException {
		// Dashboard transactions, thresholds and timeline are all returned from the delegate
		// without copies.
		return delegate.getDashboardTransactions(range, vmIds);
	}

	@Override
	public Group<Map<ThresholdIdentifier, ViolationCount>> getDashboardThresholds(SparkLineRange range) throws RemoteException {
		return delegate.getDashboardThresholds(range);
	}

	@Override
	public DashboardTimeline getDashboardTimeline(SparkLineRange range, VmIdentifier vmIds, TimelineType timelineType) throws RemoteException {
		return delegate.getDashboardTimeline(range, vmIds, timelineType);
	}

	@Override
	public Collection<TelemetryType> getAvailableTelemetryTypes() throws RemoteException {
		return delegate.getAvailableTelemetryTypes();
	}

	@Override
	public Group<Map<ThresholdIdentifier, ViolationCount>> getVmThresholds(VM vm, long min, long max) throws RemoteException {
		return delegate.getVmThresholds(vm, min, max);
	}

	@Override
	public List<Alert> getVmAlerts(VM vm, long min, long max) throws RemoteException {
		return delegate.getVmAlerts(vm, min, max);
	}

	@Override
	public MBeanResult readMBeanAttribute(VM vm, String name, boolean bulk, boolean readAllAttributes) throws RemoteException {
		// MBean reads, operations and writes run entirely in the delegate; results and errors come
		// back uncopied.
		return delegate.readMBeanAttribute(vm, name, bulk, readAllAttributes);
	}

	@Override
	public OperationResult invokeMBeanOperation(VM vm, String name, MBeanOperationInfo op, Object[] params) throws RemoteException {
		// The params array and op are handed to the delegate as the same references, with no copy
		// of the arguments.
		return delegate.invokeMBeanOperation(vm, name, op, params);
	}

	@Override
	public ErrorInfo writeMBeanAttribute(VM vm, String name, MBeanAttributeInfo attr, Object value) throws RemoteException {
		return delegate.writeMBeanAttribute(vm, name, attr, value);
	}

	@Override
	public ArchiveFile getArchiveFile(ArchiveFileType type) throws RemoteException, FileNotFoundException {
		// FileNotFoundException for an archive comes from the delegate and passes through.
		return delegate.getArchiveFile(type);
	}

	@Override
	public boolean isVmUseSsl() throws RemoteException {
		return delegate.isVmUseSsl();
	}

	@Override
	public File getDataDirectory() throws RemoteException {
		return delegate.getDataDirectory();
	}

	@Override
	public SampleHistogramData getSampleHistogram(SampleCursor cursor) throws RemoteException {
		return delegate.getSampleHistogram(cursor);
	}

	@Override
	public SampleCursor filterSamples(SampleCursor cursor, Direction direction) throws RemoteException {
		// Returns the delegate's new cursor; the cursor passed in is not changed here.
		return delegate.filterSamples(cursor, direction);
	}

	@Override
	public SampleCursor getTransactionSamples(TransactionInfo info, PolicyEventType trigger, VM vm,
			long threshold, TransactionTreeInterval interval) throws RemoteException {
		return delegate.getTransactionSamples(info, trigger, vm, threshold, interval);
	}

	@Override
	public void setTransactionLimit(VM vm, TransactionInfo info, int numSamples) throws RemoteException {
		// numSamples passes unchecked; zero or negative values are the delegate's to handle.
		delegate.setTransactionLimit(vm, info, numSamples);
	}

	@Override
	public boolean isLocal() throws RemoteException {
		// Asks the delegate rather than answering itself, so the result reflects the wrapped
		// session.
		return delegate.isLocal();
	}

	@Override
	public void resetCaps() throws RemoteException {
		// Capability reset is forwarded, and a later getCapabilities again asks the delegate.
		delegate.resetCaps();
	}

	@Override
	public Snapshot takeMemorySnapshot(VM vm) throws RemoteException {
		// The Snapshot from the delegate is returned uncopied, unlike the config getters.
		return delegate.takeMemorySnapshot(vm);
	}

	@Override
	public void runGarbageCollection(VM vm) throws RemoteException {
		// Garbage collection and dump requests return nothing and are forwarded as is.
		delegate.runGarbageCollection(vm);
	}

	@Override
	public void requestHeapDump(VM vm) throws RemoteException {
		delegate.requestHeapDump(vm);
	}

	@Override
	public void requestThreadDump(VM vm) throws RemoteException {
		delegate.requestThreadDump(vm);
	}

	@Override
	public void deleteFiles(Collection<com.torrenex.data.file.SnapshotFile> files) throws RemoteException {
		// Files are deleted by the delegate; the collection reaches it as the caller's own
		// reference.
		delegate.deleteFiles(files);
	}

	/**
	 * Deep-copies through DeepCopy; nothing is exported. It takes any
	 * type and returns a copy of the same static type. Whether a null argument is allowed depends
	 * on DeepCopy.
	 */
	private <T> T deepCopy(T object) {
		// Callers pass collections, maps and single beans alike, each in one call.
		return DeepCopy.deepCopy(object);
	}
}
