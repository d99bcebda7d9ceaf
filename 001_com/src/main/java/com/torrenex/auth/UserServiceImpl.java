package com.torrenex.auth;

import com.healthmarketscience.rmiio.SimpleRemoteInputStream;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.logs.LogBrowser;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.rmi.Remote;
import javax.security.auth.login.CredentialException;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.Bean;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.mbean.ErrorInfo;
import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.agent.mbean.OperationResult;
import com.torrenex.agent.result.AttributeValue;
import com.torrenex.agent.result.ZendeNoStatus;
import com.torrenex.alert.AlertStore;
import com.torrenex.analysis.heap.HeapReader;
import com.torrenex.analysis.heap.HeapService;
import com.torrenex.b.inbox.InboxStore;
import com.torrenex.b.inbox.InboxType;
import com.torrenex.core.service.SampleService;
import com.torrenex.core.service.SnapshotService;
import com.torrenex.core.service.TelemetryService;
import com.torrenex.core.service.TransactionGraphService;
import com.torrenex.core.service.TransactionQueryService;
import com.torrenex.core.service.VmService;
import com.torrenex.core.update.ReleaseInfo;
import com.torrenex.core.update.UpdateInfo;
import com.torrenex.data.agent.ArchiveFile;
import com.torrenex.data.agent.ArchiveFileType;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.external.ExternalConfig;
import com.torrenex.data.config.external.RecordingConfig;
import com.torrenex.data.config.external.ServerConfig;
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
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.InboxItem;
import com.torrenex.data.user.LicenseKey;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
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
import com.torrenex.license.LicenseManager;
import com.torrenex.logs.LogFile;
import com.torrenex.logs.LogType;
import com.torrenex.logs.RemoteLogTail;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.persistence.XmlBeanStore;
import com.torrenex.persistence.config.StoreConfig;
import com.torrenex.persistence.extension.ExtensionLoader;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.LogServer;
import com.torrenex.remote.api.ServerRegistry;
import com.torrenex.threshold.ThresholdViolations;
import com.torrenex.util.BeanChangeSet;
import com.torrenex.util.Direction;
import com.torrenex.util.TimeSlot;
import com.welneria.framework.events.ViolationCount;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * The session of one logged-in user: every operation of {@link AgentService}, carried out by the server's services with
 * the user's access level and groups.
 */
public class UserServiceImpl extends AbstractServer {

	private User user;
	private final LogServer logServer;
	private final LogBrowser logBrowser;
	private final ServerRegistry serverRegistry;
	private final ServerLifecycle serverLifecycle;
	private final LicenseManager licenseManager;
	private final ConfigManager configManager;
	private final VmService vmService;
	private final SnapshotService snapshotService;
	private final TelemetryService telemetryService;
	private final TransactionQueryService transactionQueryService;
	private final SampleService sampleService;
	private final TransactionGraphService transactionGraphService;
	private final ThresholdViolations thresholdViolations;
	private final AlertStore alertStore;
	private final HeapService heapService;
	private final HeapReader heapReader;
	private final InboxStore inboxStore;
	private final UserManager userManager;
	private final XmlBeanStore xmlBeanStore;
	private final StoreConfig config;
	private final ExtensionLoader extensionLoader;

	@Inject
	public UserServiceImpl(@Assisted User user, @Assisted LogServer logServer, ServerRegistry serverRegistry, ServerLifecycle serverLifecycle,
			LicenseManager licenseManager, ConfigManager configManager, VmService vmService, SnapshotService snapshotService,
			TelemetryService telemetryService, TransactionQueryService transactionQueryService, SampleService sampleService,
			TransactionGraphService transactionGraphService, ThresholdViolations thresholdViolations, AlertStore alertStore,
			HeapService heapService, HeapReader heapReader, InboxStore inboxStore, UserManager userManager, XmlBeanStore xmlBeanStore,
			StoreConfig config, ExtensionLoader extensionLoader) {
		this.user = user;
		this.logServer = logServer;
		this.logBrowser = new LogBrowser(logServer, user.getAccessLevel());
		this.serverRegistry = serverRegistry;
		this.serverLifecycle = serverLifecycle;
		this.licenseManager = licenseManager;
		this.configManager = configManager;
		this.vmService = vmService;
		this.snapshotService = snapshotService;
		this.telemetryService = telemetryService;
		this.transactionQueryService = transactionQueryService;
		this.sampleService = sampleService;
		this.transactionGraphService = transactionGraphService;
		this.thresholdViolations = thresholdViolations;
		this.alertStore = alertStore;
		this.heapService = heapService;
		this.heapReader = heapReader;
		this.inboxStore = inboxStore;
		this.userManager = userManager;
		this.xmlBeanStore = xmlBeanStore;
		this.config = config;
		this.extensionLoader = extensionLoader;
		serverRegistry.addConnection(this);
	}

	@Override
	protected <T extends Remote> T exportRemote(T remote) throws RemoteException {
		return logServer.exportRemote(remote);
	}

	// ----- session and user

	@Override
	public boolean isAvailable() {
		return !serverLifecycle.isShuttingDown();
	}

	@Override
	public boolean isLocal() {
		return logServer instanceof LocalServer;
	}

	@Override
	public User getCurrentUser() {
		return user;
	}

	/**
	 * Saves the user's own account (name, e-mail, password); the access level stays the one the user has.
	 */
	@Override
	public void setCurrentUser(User changed) throws RemoteException {
		AccessLevel accessLevel = user.getAccessLevel();
		if (!Objects.equals(changed.getId(), user.getId()) || !Objects.equals(changed.getLoginName(), user.getLoginName())
				|| !Objects.equals(changed.getGroupNames(), user.getGroupNames())) {
			throw new SecurityException("Only the name, e-mail and password of the own account can be changed");
		}
		user = changed;
		setAccessLevel(accessLevel);
		storeUser(user);
	}

	protected void setAccessLevel(AccessLevel accessLevel) throws RemoteException {
		user.setAccessLevel(accessLevel);
	}

	/**
	 * Drops the session's changes to beans of the given class and reads them again from the store.
	 */
	protected void resetBean(Class<? extends Bean> beanClass) throws RemoteException {
		if (beanClass == User.class) {
			User stored = userManager.getByLoginName(user.getLoginName());
			if (stored != null) {
				user = stored;
			}
		} else {
			configManager.initialize();
		}
	}

	@Override
	public void reset() throws RemoteException {
		resetBean(User.class);
		vmService.reset();
	}

	@Override
	public void setViewSettings(ViewSettings viewSettings) throws RemoteException {
		user.setViewSettings(viewSettings);
		storeUser(user);
	}

	@Override
	public void logout() {
		serverRegistry.removeConnection(this);
	}

	@Override
	public Collection<User> getUsers() throws RemoteException {
		checkAccess(AccessLevel.ADMIN);
		return userManager.getAllUsers();
	}

	@Override
	public Collection<User> getOnlineUsers() throws RemoteException {
		checkAccess(AccessLevel.ADMIN);
		return serverRegistry.getConnectedUsers();
	}

	@Override
	public void saveUsers(BeanChangeSet<User> changes) throws RemoteException, CredentialException {
		checkAccess(AccessLevel.ADMIN);
		for (User removed : changes.getRemoved()) {
			if (removed.getId() != null) {
				xmlBeanStore.deleteById(User.class, removed.getId());
			}
		}
		for (User changed : changes.getAddedAndUpdated()) {
			userManager.store(changed);
		}
	}

	private void storeUser(User user) throws RemoteException {
		try {
			userManager.store(user);
		} catch (CredentialException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	// ----- inbox and snapshot files

	@Override
	public Collection<InboxItem> getInbox() {
		return inboxStore.listItems(user);
	}

	@Override
	public void removeInboxItems(BeanChangeSet<InboxItem> changes) {
		for (InboxItem item : changes.getRemoved()) {
			inboxStore.removeItem(item);
		}
	}

	@Override
	public Collection<SnapshotFile> getSnapshotFiles(SnapshotFileType type, VM vm) {
		return inboxStore.getSnapshotFiles(type, vm);
	}

	@Override
	public SnapshotFile getSnapshotFile(long fileId) {
		return inboxStore.getSnapshotFile(fileId);
	}

	@Override
	public long getSnapshotSize(SnapshotFile snapshot) throws FileNotFoundException {
		if (!snapshot.getFile().isFile()) {
			throw new FileNotFoundException(snapshot.getFile().getPath());
		}
		return snapshot.getFile().length();
	}

	@Override
	public RemoteInputStream openSnapshotStream(SnapshotFile snapshot) throws RemoteException, FileNotFoundException {
		SnapshotFile stored = inboxStore.getSnapshotFile(snapshot.getId());
		if (stored == null) {
			throw new FileNotFoundException(String.valueOf(snapshot.getId()));
		}
		return new SimpleRemoteInputStream(new BufferedInputStream(new FileInputStream(stored.getFile()))).export();
	}

	@Override
	public void removeSnapshotFiles(BeanChangeSet<SnapshotFile> changes) throws RemoteException {
		deleteFiles(changes.getRemoved());
		// renamed in the Snapshot Files view; deleteFiles checked the access level
		for (SnapshotFile file : changes.getUpdated()) {
			inboxStore.renameSnapshotFile(file);
		}
	}

	@Override
	public void deleteFiles(Collection<SnapshotFile> files) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		for (SnapshotFile file : files) {
			SnapshotFile stored = inboxStore.getSnapshotFile(file.getId());
			if (stored == null) {
				continue;
			}
			if (!stored.getFile().delete() && stored.getFile().exists()) {
				throw new RemoteException("Could not delete " + stored.getFile().getPath());
			}
			inboxStore.removeSnapshotFile(stored);
		}
	}

	// ----- configuration

	@Override
	public Collection<LicenseKey> getLicenseKeys() throws RemoteException {
		checkAccess(AccessLevel.ADMIN);
		List<LicenseKey> keys = new ArrayList<>();
		for (String coded : licenseManager.getKeys()) {
			keys.add(new LicenseKey(coded));
		}
		return keys;
	}

	@Override
	public void saveLicenseKeys(BeanChangeSet<LicenseKey> changes) throws RemoteException {
		checkAccess(AccessLevel.ADMIN);
		licenseManager.updateKeys(storedForms(changes.getRemoved()), storedForms(changes.getAdded()));
	}

	private static List<String> storedForms(Collection<LicenseKey> keys) {
		List<String> forms = new ArrayList<>();
		for (LicenseKey key : keys) {
			forms.add(key.toStringForm());
		}
		return forms;
	}

	@Override
	public GlobalConfig getGlobalConfig(boolean runtimeOnly) {
		return configManager.getGlobalConfig(runtimeOnly);
	}

	@Override
	public void setGlobalConfig(GlobalConfig config) throws RemoteException {
		checkAccess(AccessLevel.ADMIN);
		configManager.setGlobalConfig(config, false);
	}

	@Override
	public void setServerInitConfig(ServerInitConfig serverConfig) throws RemoteException, CredentialException {
		checkAccess(AccessLevel.ADMIN);
		ServerConfig server = serverConfig.getServerConfig();
		if (server.getGlobalConfig() != null) {
			setGlobalConfig(server.getGlobalConfig());
		}
		// the import keeps the current user as it is
		for (User imported : server.getUsers()) {
			if (!imported.getLoginName().equals(user.getLoginName())) {
				userManager.store(imported);
			}
		}
		licenseManager.updateKeys(Collections.emptyList(), storedForms(server.getLicenseKeys()));
		xmlBeanStore.saveAll(ActionSet.class, server.getActionSets());
		xmlBeanStore.saveAll(FilterSet.class, server.getFilterSets());
		xmlBeanStore.saveAll(ThresholdSet.class, server.getThresholdSets());
		xmlBeanStore.saveAll(TransactionDefSet.class, server.getTransactionDefSets());
		xmlBeanStore.saveAll(TriggerSet.class, server.getTriggerSets());
		applyRecordingConfig(serverConfig.getRecordingConfig());
	}

	private void applyRecordingConfig(RecordingConfig recordingConfig) {
		List<GroupConfig> groupConfigs = new ArrayList<>(recordingConfig.getGroupConfigs());
		configManager.replaceGroupConfigs(new BeanChangeSet<>(Collections.emptyList(), getGroupConfigs(), groupConfigs, GroupConfig.class),
				user.getAccessLevel(), user.getGroupNames());
	}

	/**
	 * Reads an exported configuration: a whole server ("serverInit") or the recording settings of the groups.
	 */
	@Override
	public ExternalConfig parseExternalConfig(byte[] config) throws IOException {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element root = builder.build(new ByteArrayInputStream(config)).getRootElement();
			if (root.getName().equals("serverInit")) {
				ServerInitConfig serverInitConfig = new ServerInitConfig();
				serverInitConfig.importXml(root);
				return serverInitConfig;
			}
			RecordingConfig recordingConfig = new RecordingConfig();
			recordingConfig.importXml(root);
			return recordingConfig;
		} catch (JDOMException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Collection<GroupConfig> getGroupConfigs() {
		return configManager.getVisibleGroupConfigs(user.getAccessLevel(), user.getGroupNames());
	}

	@Override
	public void saveGroupConfigs(BeanChangeSet<GroupConfig> changes) {
		configManager.replaceGroupConfigs(changes, user.getAccessLevel(), user.getGroupNames());
	}

	@Override
	public void saveConfigs(BeanChangeSet<? extends AbstractXmlBean> changes) throws RemoteException {
		checkAccess(AccessLevel.ADMIN);
		saveBeans(changes);
	}

	private <T extends AbstractXmlBean> void saveBeans(BeanChangeSet<T> changes) {
		for (T removed : changes.getRemoved()) {
			if (removed.getId() != null) {
				xmlBeanStore.deleteById(changes.getType(), removed.getId());
			}
		}
		for (T changed : changes.getAddedAndUpdated()) {
			xmlBeanStore.save(changes.getType(), changed);
		}
	}

	@Override
	public Collection<TransactionDefSet> getTransactionDefSets() {
		return xmlBeanStore.findAll(TransactionDefSet.class);
	}

	@Override
	public Collection<ThresholdSet> getThresholdSets() {
		return xmlBeanStore.findAll(ThresholdSet.class);
	}

	@Override
	public Collection<TriggerSet> getTriggerSets() {
		return xmlBeanStore.findAll(TriggerSet.class);
	}

	@Override
	public Collection<ActionSet> getActionSets() {
		return xmlBeanStore.findAll(ActionSet.class);
	}

	@Override
	public Collection<FilterSet> getFilterSets() {
		return xmlBeanStore.findAll(FilterSet.class);
	}

	@Override
	public Collection<PackageSet> getPackageSets() {
		return xmlBeanStore.findAll(PackageSet.class);
	}

	@Override
	public Collection<TelemetrySet> getTelemetrySets() {
		return xmlBeanStore.findAll(TelemetrySet.class);
	}

	@Override
	public EnumSet<CapType> getCapabilities() {
		return transactionQueryService.getCapTypes();
	}

	@Override
	public void resetCaps() throws RemoteException {
		checkAccess(AccessLevel.ADMIN);
		transactionQueryService.setCapturing(true);
	}

	/**
	 * The update check asks the maker's update server, which this program does not reach: no newer release is known.
	 */
	@Override
	public UpdateInfo getLatestUpdate() {
		return null;
	}

	/**
	 * The version the server's jar declares, or null when it runs from classes without a manifest.
	 */
	@Override
	public ReleaseInfo getInstalledRelease() {
		Package serverPackage = UserServiceImpl.class.getPackage();
		String version = serverPackage.getImplementationVersion();
		return version == null ? null : new ReleaseInfo(version, String.valueOf(serverPackage.getSpecificationVersion()));
	}

	@Override
	public List<LogFile> queryEntries(LogType logType) throws RemoteException {
		return logBrowser.listLogFiles(logType);
	}

	@Override
	public RemoteLogTail lookupEntry(String name) throws RemoteException {
		return logBrowser.openLog(name);
	}

	// ----- VMs and telemetry

	@Override
	public boolean isMonitored(VM vm) {
		return vmService.isConnected(vm);
	}

	@Override
	public Collection<VM> getVmsByIds(long[] vmIds) {
		return vmService.getVmsByIds(vmIds);
	}

	@Override
	public Collection<VM> getVmPeers(VM vm) {
		return vmService.getRelatedVms(vm);
	}

	@Override
	public ZendeNoStatus getVmInfo(VM vm) {
		return vmService.getZendeNoStatus(vm);
	}

	@Override
	public Collection<VM> getRunningVms() {
		List<VM> running = new ArrayList<>();
		for (VM vm : vmService.getVms()) {
			if (vmService.isConnected(vm)) {
				running.add(vm);
			}
		}
		return running;
	}

	@Override
	public Collection<VM> getAllVms() {
		return vmService.getVms();
	}

	@Override
	public Group<VmDataHolder> getVmGroup(VmFilter filter, SparkLineRange range, Collection<TelemetryType> types) {
		return vmService.getVmDataGroup(filter, range, types);
	}

	@Override
	public VmDataHolder getVmDataById(VmIdentifier vmIds, SparkLineRange range, Collection<TelemetryType> types) {
		return vmService.getVmData(VmFilter.RECENT, vmIds, range, types);
	}

	@Override
	public VmDataHolder getVmTelemetry(VM vm, SparkLineRange range, Collection<TelemetryType> types) {
		return vmService.getVmDataByVm(VmFilter.RECENT, vm, range, types);
	}

	@Override
	public Map<String, Integer> getVmCounters(VM vm) {
		return vmService.getCounters(vm);
	}

	@Override
	public Collection<String> getVmNames(VM vm, boolean full) {
		return vmService.getMBeanNames(vm, full);
	}

	@Override
	public Collection<String> getVmAttributeNames(VM vm, boolean full) {
		return vmService.getClassNames(vm, full);
	}

	@Override
	public Collection<AttributeValue> getProbes(String name, VM vm) {
		return vmService.getClassMethods(name, vm);
	}

	@Override
	public Map<String, TelemetryType> getTelemetryTypes() {
		return telemetryService.getTelemetryTypes();
	}

	@Override
	public Collection<TelemetryType> getAvailableTelemetryTypes() {
		return telemetryService.getTelemetryTypeList();
	}

	@Override
	public TelemetryData getTelemetry(VM vm, String telemetryName, TelemetryInterval interval, long numDays) {
		return telemetryService.getTelemetryData(vm, telemetryName, interval, numDays, false);
	}

	@Override
	public TelemetryData getCustomTelemetry(VM vm, CustomTelemetryNodeIdentifier nodeId, TelemetryInterval interval, long numDays) {
		return telemetryService.getCustomTelemetryData(vm, nodeId, interval, numDays);
	}

	@Override
	public CustomTelemetryInfo getCustomTelemetryInfo() {
		return telemetryService.getCustomTelemetryInfo();
	}

	/**
	 * The DevOps telemetries that are hidden: the custom telemetry names the telemetry service has switched off.
	 */
	@Override
	public Collection<String> getFeatureNames() {
		List<String> hidden = new ArrayList<>();
		for (String name : telemetryService.getCustomTelemetryNames()) {
			if (!telemetryService.isTelemetryEnabled(name, true)) {
				hidden.add(name);
			}
		}
		return hidden;
	}

	@Override
	public void setFeatureFlags(Map<String, Boolean> flags) throws RemoteException {
		checkAccess(AccessLevel.ADMIN);
		for (Map.Entry<String, Boolean> flag : flags.entrySet()) {
			telemetryService.setTelemetryEnabled(flag.getKey(), flag.getValue());
		}
	}

	// ----- recording and actions on a VM

	@Override
	public void startRecording(VM vm) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		vmService.startRecording(vm, user);
	}

	@Override
	public void stopRecording(VM vm) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		vmService.stopRecording(vm, user);
	}

	@Override
	public void runJpsAction(VM vm, RecordJpsAction action) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		vmService.recordJps(vm, user, action);
	}

	@Override
	public void runJfrAction(VM vm, RecordJfrAction action) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		vmService.recordJfr(vm, user, action);
	}

	@Override
	public void setSamplingInterval(VM vm, int port) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		vmService.detachForZendeNo(vm, port, user);
	}

	@Override
	public void setTransactionLimit(VM vm, TransactionInfo info, int numSamples) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		vmService.setTransactionThreshold(vm, info, numSamples);
	}

	@Override
	public void runGarbageCollection(VM vm) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		vmService.triggerGc(vm);
	}

	@Override
	public void requestHeapDump(VM vm) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		try {
			vmService.exportSnapshot(vm, true);
		} catch (IOException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public void requestThreadDump(VM vm) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		try {
			vmService.exportSnapshot(vm, false);
		} catch (IOException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	@Override
	public MBeanResult readMBeanAttribute(VM vm, String name, boolean bulk, boolean readAllAttributes) {
		return vmService.getBeanInfo(vm, name, bulk, readAllAttributes);
	}

	@Override
	public OperationResult invokeMBeanOperation(VM vm, String name, MBeanOperationInfo op, Object[] params) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		return vmService.invokeOperation(vm, name, op, params);
	}

	@Override
	public ErrorInfo writeMBeanAttribute(VM vm, String name, MBeanAttributeInfo attr, Object value) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		return vmService.setAttribute(vm, name, attr, value);
	}

	// ----- heap snapshots

	@Override
	public void takeSnapshot(VM vm) throws RemoteException {
		takeMemorySnapshot(vm);
	}

	@Override
	public Snapshot takeMemorySnapshot(VM vm) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		return snapshotService.createSnapshot(vm);
	}

	@Override
	public Snapshot getLatestSnapshot(VM vm) {
		return heapReader.getSnapshotAt(vm, SnapshotType.HEAP, Long.MAX_VALUE, Direction.PREVIOUS);
	}

	@Override
	protected LinkedHashMap<Long, Snapshot> listSnapshots(VM vm, SnapshotType type, long start, long end) {
		return heapReader.getPeriodicSnapshots(vm, type, start, end);
	}

	@Override
	protected HeapData loadHeapData(Snapshot snapshot) {
		return snapshotService.computeHeapData(snapshot);
	}

	@Override
	public SnapshotAvailableState getSnapshotAvailability(VM vm, SnapshotType type, long timestamp) {
		return heapReader.getAvailableState(vm, type, timestamp);
	}

	@Override
	public Snapshot getSnapshot(VM vm, SnapshotType type, long timestamp, Direction direction) {
		return heapReader.getSnapshotAt(vm, type, timestamp, direction);
	}

	@Override
	public Collection<Snapshot> getSnapshots(VM vm, SnapshotType type, long start, long end) {
		return heapReader.getSnapshotsBetween(vm, type, start, end);
	}

	@Override
	public void deleteSnapshots(Collection<Snapshot> snapshots) throws RemoteException {
		checkAccess(AccessLevel.PROFILER);
		heapReader.deleteSnapshots(snapshots);
	}

	// ----- transactions

	@Override
	public TransactionCursor getTimedTransactionCursor(VM vm, TransactionTreeInterval range, TransactionDataType type, long millis, TimeRequirement requirement) {
		return transactionQueryService.queryTransactions(vm, range, type, millis, requirement);
	}

	@Override
	public TransactionCursor openTransactionCursor(VM vm, TransactionTreeInterval range, TransactionDataType cursorType) {
		return transactionQueryService.queryTransactionCursor(vm, range, cursorType);
	}

	@Override
	public TransactionCursor refineTransactionCursor(TransactionCursor cursor, VM vm, TransactionTreeInterval range) {
		return transactionQueryService.refineTransactions(cursor, vm, range);
	}

	@Override
	public TransactionCursor filterTransactions(TransactionCursor cursor, Direction direction) {
		return direction == Direction.PREVIOUS ? transactionQueryService.getPreviousTransactions(cursor) : transactionQueryService.getNextTransactions(cursor);
	}

	@Override
	public TransactionTreeData getTransactionTree(TransactionCursor cursor, boolean includeConcurrent, boolean populateUserMetadata) {
		return transactionQueryService.getTransactionTree(cursor, includeConcurrent, populateUserMetadata);
	}

	@Override
	public TransactionTreeData getTransactionTreeSimple(TransactionCursor cursor, boolean inclusiveOnly) {
		return transactionQueryService.getTransactionTreeFlat(cursor, inclusiveOnly, true);
	}

	@Override
	public ProbeHotspots getProbeHotspots(TransactionCursor cursor, boolean reversed, int limit) {
		return transactionQueryService.getProbeHotspots(cursor, reversed, limit);
	}

	@Override
	public EndUserData getEndUserData(TransactionCursor cursor) {
		return transactionQueryService.getEndUserData(cursor);
	}

	@Override
	public TransactionGraph getTransactionGraph(TransactionCursor cursor) {
		return transactionGraphService.getTransactionGraph(cursor);
	}

	@Override
	public TransactionData getTransactionData(TransactionCursor cursor, ContainerVertex start, ContainerVertex end) {
		return transactionGraphService.getTransactionDataBetween(cursor, start, end);
	}

	@Override
	public TransactionTreeData getTransactionTreeBetween(TransactionCursor cursor, ContainerVertex start, ContainerVertex end) {
		return transactionGraphService.getTransactionTreeBetween(cursor, start, end);
	}

	@Override
	public TransactionTreeData getTransactionTreeFor(TransactionCursor cursor, ContainerVertex vertex) {
		return transactionGraphService.getTransactionTree(cursor, vertex);
	}

	@Override
	public TransactionData getTransactionDataFor(TransactionCursor cursor, ContainerVertex vertex) {
		return transactionGraphService.getTransactionData(cursor, vertex);
	}

	@Override
	public TransactionTreeData getTransactionTreeOf(TransactionCursor cursor, ContainerVertex vertex) {
		return transactionGraphService.getChildTransactionTree(cursor, vertex);
	}

	// ----- method samples

	@Override
	public SampleData getSamples(SampleCursor cursor) {
		return sampleService.getSampleData(cursor);
	}

	@Override
	public SampleHistogramData getSampleHistogram(SampleCursor cursor) {
		return sampleService.getSampleHistogram(cursor);
	}

	@Override
	public SampleCursor filterSamples(SampleCursor cursor, Direction direction) {
		return sampleService.filterSamples(cursor, direction);
	}

	@Override
	public SampleCursor getTransactionSamples(TransactionInfo info, PolicyEventType trigger, VM vm, long threshold, TransactionTreeInterval interval) {
		return sampleService.createSampleCursor(info, trigger, vm, threshold, interval);
	}

	@Override
	public CallTreeNode getSampleRange(SampleCursor cursor, long minTimestamp, long maxTimestamp) {
		return sampleService.getSampleRange(cursor, minTimestamp, maxTimestamp);
	}

	@Override
	public Set<TransactionInfo> getSampledTransactions(VM vm, SampleTransactionNameSource baseNameSource, PolicyEventType eventType) {
		return sampleService.findTransactions(vm, baseNameSource.getStartSampleTime(getServerTime()), eventType);
	}

	// ----- dashboard, thresholds and alerts

	@Override
	public Collection<DashboardTransaction> getDashboardTransactions(SparkLineRange range, VmIdentifier vmIds) {
		return vmService.getDashboardTransactions(range, vmIds);
	}

	@Override
	public Group<Map<ThresholdIdentifier, ViolationCount>> getDashboardThresholds(SparkLineRange range) {
		return vmService.getThresholdStatus(range);
	}

	@Override
	public DashboardTimeline getDashboardTimeline(SparkLineRange range, VmIdentifier vmIds, TimelineType timelineType) {
		return vmService.getDashboardTimeline(range, vmIds, timelineType);
	}

	@Override
	public Group<Map<ThresholdIdentifier, ViolationCount>> getVmThresholds(VM vm, long min, long max) {
		return thresholdViolations.getViolationCounts(vm, min, max);
	}

	@Override
	public List<Alert> getVmAlerts(VM vm, long min, long max) {
		return alertStore.findAlertsForVm(vm, min, max);
	}
}
