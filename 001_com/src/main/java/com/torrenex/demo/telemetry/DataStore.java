package com.torrenex.demo.telemetry;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.sets.ActionSet;
import com.torrenex.data.config.sets.FilterSet;
import com.torrenex.data.config.sets.PackageSet;
import com.torrenex.data.config.sets.TelemetrySet;
import com.torrenex.data.config.sets.ThresholdSet;
import com.torrenex.data.config.sets.TransactionDefSet;
import com.torrenex.data.config.sets.TriggerSet;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotAvailableState;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.user.InboxItem;
import com.torrenex.data.user.LicenseKey;
import com.torrenex.data.user.User;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.util.BeanChangeSet;
import com.torrenex.util.Direction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * The simulated data of a demo session: a fixed set of VMs in a small group hierarchy, their
 * telemetry types and spark lines, hourly heap snapshots of the last day, and the configs, users,
 * licence keys and inbox items that the session keeps in memory.
 */
public class DataStore {

	private static final String[] VM_PATHS = {"Production/Web/web-1", "Production/Web/web-2", "Production/Backend/backend-1",
			"Production/Backend/backend-2", "Test/test-1"};
	private static final String[] HEAP_CLASSES = {"byte[]", "java.lang.String", "java.util.HashMap$Node", "com.example.shop.Order",
			"com.example.shop.Customer"};
	private static final int SNAPSHOT_COUNT = 24;
	private static final int SPARK_LINE_POINTS = 60;
	/** The one custom telemetry of the VMs. */
	public static final String CUSTOM_TELEMETRY = "Active sessions";

	private final DemoServer server;
	private final List<VM> vms = new ArrayList<>();
	private final Map<String, TelemetryType> telemetryTypes = new LinkedHashMap<>();
	private final Map<Class<?>, Map<Long, AbstractXmlBean>> beans = new HashMap<>();
	private final long firstSnapshotTime;
	private long nextId = 1;

	public DataStore(DemoServer server) {
		this.server = server;
		for (int i = 0; i < VM_PATHS.length; i++) {
			vms.add(new VM(VmType.NAMED, i + 1, 1, VM_PATHS[i], "demo-host-" + (i + 1)));
		}
		addTelemetryType(Telemetry.HEAP, "Heap", TelemetryUnit.BYTES);
		addTelemetryType(Telemetry.CONNECTIONS, "Connections", TelemetryUnit.PLAIN);
		addTelemetryType(Telemetry.TRANSACTIONS, "Transactions", TelemetryUnit.PER_SECOND);
		addTelemetryType(Telemetry.WEB_REQUESTS, "Web requests", TelemetryUnit.PER_SECOND);
		addTelemetryType(Telemetry.CUSTOM, CUSTOM_TELEMETRY, TelemetryUnit.PLAIN);
		// Snapshots are taken on the full hour, the last one in the hour before the server time.
		long hour = TimeUnit.HOURS.toMillis(1);
		firstSnapshotTime = server.getServerTime() / hour * hour - SNAPSHOT_COUNT * hour;
		store(User.class, server.getCurrentUser());
		store(GroupConfig.class, GroupConfig.createDefault());
	}

	private void addTelemetryType(Telemetry telemetry, String name, TelemetryUnit unit) {
		// A custom telemetry is told apart by its name.
		PersistentTelemetryIdentifier identifier = new PersistentTelemetryIdentifier(telemetry.getMainId(), telemetry == Telemetry.CUSTOM ? name : null);
		telemetryTypes.put(identifier.getCombinedId(), new TelemetryType(identifier, name, unit, true));
	}

	public List<VM> getVms() {
		return vms;
	}

	public Collection<VM> getAllVms() {
		return new ArrayList<>(vms);
	}

	public Map<String, TelemetryType> getTelemetryTypes() {
		return telemetryTypes;
	}

	public List<TelemetryType> getTelemetryTypeList() {
		return new ArrayList<>(telemetryTypes.values());
	}

	public Collection<TelemetryType> getAvailableTelemetryTypes() {
		return getTelemetryTypeList();
	}

	/**
	 * All simulated VMs are connected, so both filters give the same tree. Groups are keyed by
	 * their own path segment, as DemoServer.getVmDataById looks them up.
	 */
	public Group<VmDataHolder> getVmGroup(VmFilter filter, SparkLineRange range) {
		Group<VmDataHolder> root = new Group<>(null, null);
		root.setData(groupData("", range));
		Random random = new Random(range.ordinal());
		for (int i = 0; i < vms.size(); i++) {
			VM vm = vms.get(i);
			Group<VmDataHolder> group = root;
			String path = "";
			for (String segment : vm.getGroupName().split("/")) {
				if (!segment.isEmpty()) {
					path = path.isEmpty() ? segment : path + "/" + segment;
					group = group.getOrCreateGroupChild(new VmIdentifier(segment, VmType.GROUP));
					if (group.getData() == null) {
						group.setData(groupData(path, range));
					}
				}
			}
			VmDataHolder data = new VmDataHolder(vm, true, true, false, firstSnapshotTime, range, FrequencyUnit.PER_MINUTE, vm.getName(), i);
			for (TelemetryType type : telemetryTypes.values()) {
				data.addSparkLineData(type, sparkLine(type, range, random));
			}
			group.setVmData(vm, data);
		}
		return root;
	}

	private VmDataHolder groupData(String path, SparkLineRange range) {
		VmDataHolder data = new VmDataHolder(new VM(VmType.GROUP, 0, 0, path, ""), true, true, false, 0, range, FrequencyUnit.PER_MINUTE, "", 0);
		// A group has sparklines of its own, as the dashboard shows them for a selected group.
		Random random = new Random(path.hashCode() + range.ordinal());
		for (TelemetryType type : telemetryTypes.values()) {
			data.addSparkLineData(type, sparkLine(type, range, random));
		}
		return data;
	}

	private SparkLineData sparkLine(TelemetryType type, SparkLineRange range, Random random) {
		long base = type.getUnit() == TelemetryUnit.BYTES ? 100_000_000 : 50;
		long[] values = new long[SPARK_LINE_POINTS];
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		for (int i = 0; i < values.length; i++) {
			values[i] = base / 2 + (long) (random.nextDouble() * base);
			min = Math.min(min, values[i]);
			max = Math.max(max, values[i]);
		}
		return new SparkLineData(type, FrequencyUnit.PER_MINUTE, range, values, min, max);
	}

	/**
	 * The heap snapshots of a VM in time order. Ids are unique over all VMs.
	 */
	public List<Snapshot> listSnapshots(VM vm, SnapshotType type) {
		List<Snapshot> snapshots = new ArrayList<>();
		for (int i = 0; i < SNAPSHOT_COUNT; i++) {
			snapshots.add(new Snapshot(vm.getId() * SNAPSHOT_COUNT + i, vm, type, true, firstSnapshotTime + TimeUnit.HOURS.toMillis(i)));
		}
		return snapshots;
	}

	public Snapshot getLatestSnapshot(VM vm) {
		List<Snapshot> snapshots = listSnapshots(vm, SnapshotType.HEAP);
		return snapshots.get(snapshots.size() - 1);
	}

	public SnapshotAvailableState getSnapshotState(SnapshotType type, long refTime, VM vm) {
		return new SnapshotAvailableState(getSnapshot(vm, type, refTime, Direction.PREVIOUS) != null,
				getSnapshot(vm, type, refTime, Direction.NEXT) != null);
	}

	/**
	 * The last snapshot before refTime (PREVIOUS), the first after it (NEXT) or the last one at or
	 * before it (CURRENT); null if there is none.
	 */
	public Snapshot getSnapshot(VM vm, SnapshotType type, long refTime, Direction dir) {
		Snapshot result = null;
		for (Snapshot snapshot : listSnapshots(vm, type)) {
			long time = snapshot.getTimestamp();
			if (dir == Direction.NEXT && time > refTime) {
				return snapshot;
			} else if (dir == Direction.PREVIOUS ? time < refTime : dir == Direction.CURRENT && time <= refTime) {
				result = snapshot;
			}
		}
		return result;
	}

	/**
	 * A class histogram drawn from the snapshot's id, so the same snapshot always has the same
	 * data.
	 */
	public HeapData loadHeapData(Snapshot snapshot) {
		Random random = new Random(snapshot.getId());
		HeapData data = new HeapData();
		for (int i = 0; i < HEAP_CLASSES.length; i++) {
			long count = 1000 + random.nextInt(100_000);
			data.addEntry(i + 1, count, count * (16 + 8 * random.nextInt(8)));
			data.setNameForId(i + 1, HEAP_CLASSES[i]);
		}
		return data;
	}

	/**
	 * The demo keeps no snapshot files.
	 */
	public Collection<SnapshotFile> getSnapshotFiles(SnapshotFileType type, VM vm) {
		return new ArrayList<>();
	}

	public SnapshotFile getSnapshotFile(long id) {
		return null;
	}

	public Collection<InboxItem> getInboxItems() {
		return getBeans(InboxItem.class);
	}

	public Collection<User> getUsers() {
		return getBeans(User.class);
	}

	public Collection<LicenseKey> getLicenseKeys() {
		return getBeans(LicenseKey.class);
	}

	public Collection<GroupConfig> getGroupConfigs() {
		return getBeans(GroupConfig.class);
	}

	public Collection<TransactionDefSet> getTransactionDefSets() {
		return getBeans(TransactionDefSet.class);
	}

	public Collection<ThresholdSet> getThresholdSets() {
		return getBeans(ThresholdSet.class);
	}

	public Collection<TriggerSet> getTriggerSets() {
		return getBeans(TriggerSet.class);
	}

	public Collection<ActionSet> getActionSets() {
		return getBeans(ActionSet.class);
	}

	public Collection<FilterSet> getFilterSets() {
		return getBeans(FilterSet.class);
	}

	public Collection<PackageSet> getPackageSets() {
		return getBeans(PackageSet.class);
	}

	public Collection<TelemetrySet> getTelemetrySets() {
		return getBeans(TelemetrySet.class);
	}

	/**
	 * Applies a change set to the beans of its type: removed beans go, added ones get a new id,
	 * and updated ones replace the bean with the same id.
	 */
	public synchronized void saveConfigs(BeanChangeSet<? extends AbstractXmlBean> changeSet) {
		for (AbstractXmlBean bean : changeSet.getRemoved()) {
			beans.computeIfAbsent(changeSet.getType(), type -> new LinkedHashMap<>()).remove(bean.getId());
		}
		for (AbstractXmlBean bean : changeSet.getAddedAndUpdated()) {
			store(changeSet.getType(), bean);
		}
	}

	private synchronized void store(Class<?> type, AbstractXmlBean bean) {
		if (bean.getId() == null) {
			bean.setId(nextId++);
		}
		beans.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(bean.getId(), bean);
	}

	@SuppressWarnings("unchecked")
	private synchronized <T> List<T> getBeans(Class<T> type) {
		Map<Long, AbstractXmlBean> stored = beans.get(type);
		return stored == null ? new ArrayList<>() : new ArrayList<>((Collection<T>) stored.values());
	}
}
