package com.torrenex.server;

import com.google.inject.assistedinject.Assisted;
import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.ServerLink;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.telemetry.MBeanLineConfig;
import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.tree.TransactionTreePolicyType;
import com.torrenex.agent.probe.Payload;
import com.torrenex.agent.probe.Payload2;
import com.torrenex.agent.result.SampleBatch;
import com.torrenex.agent.result.SampleRecord;
import com.torrenex.agent.serialization.ErrorLog;
import com.torrenex.agent.trace.MetricsContext;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.agent.telemetry.TelemetrySnapshot;
import com.torrenex.alert.AlertStore;
import com.torrenex.alert.TriggerHandler;
import com.torrenex.auth.DemoRestrictedUserService;
import com.torrenex.auth.UserServiceImpl;
import com.torrenex.cache.VmTelemetryCache;
import com.torrenex.connection.AgentConnection;
import com.torrenex.connection.ConnectionPool;
import com.torrenex.core.service.TransactionQueryService;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.SmtpConfig;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.config.thresholds.ThresholdSettings;
import com.torrenex.data.config.triggers.PolicyTrigger;
import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.data.config.triggers.TriggerSettings;
import com.torrenex.data.config.triggers.actions.DashboardAlertAction;
import com.torrenex.data.config.triggers.actions.EmailAction;
import com.torrenex.data.config.triggers.actions.HeapDumpAction;
import com.torrenex.data.config.triggers.actions.InboxAction;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.InboxItem;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.user.viewsettings.SparkLineScaleMode;
import com.torrenex.data.user.viewsettings.ViewSettings;
import com.torrenex.data.user.viewsettings.VmPanelSettings;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.diagnostics.AgentSession;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.heap.service.SnapshotStore;
import com.torrenex.license.LicenseManager;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.remote.api.LogServer;
import com.torrenex.remote.api.SessionFactory;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.sampling.SampleStore;
import com.torrenex.telemetry.DataLoader;
import com.torrenex.telemetry.Granularity;
import com.torrenex.telemetry.PlainTelemetryData;
import com.torrenex.telemetry.TelemetryService;
import com.torrenex.threshold.ThresholdViolations;
import com.torrenex.util.BeanChangeSet;
import com.torrenex.util.TimeSlot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.io.File;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server's core services as it joins them: telemetry values of a VM's cache stored
 * and queried back, a configured threshold raising an alert, an agent's telemetry polled into the
 * VM's cache, transaction trees stored and merged, periodic heap snapshots and pushed sample batches
 * stored, the licence limit on connecting VMs, and a trigger's e-mail, inbox and heap-dump actions.
 */
class ServerServicesTest {

    private static final long MINUTE = 60_000L;

    /** A server of its own for each test: the telemetry's timeline starts with the test. */
    @TempDir
    Path directory;
    private ServerFixture server;
    private AgentContext vms;
    private ConnectionPool pool;
    private Thread link;
    private AgentConnection agent;

    @BeforeEach
    void start() throws Exception {
        server = new ServerFixture(directory);
        vms = server.get(AgentContext.class);
    }

    @AfterEach
    void stop() throws Exception {
        if (pool != null) {
            // the link ends instead of connecting again
            link.interrupt();
            agent.close();
            pool.close();
        }
        server.close();
    }

    /** An agent in this VM, connected on loopback; its sampler calls the native library's stand-in (stubs/). */
    private AgentConnection connect(String agentId) throws Exception {
        PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
        System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
        BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
        pool = new ConnectionPool(opened::add);
        pool.listen(0);
        link = new ServerLink("localhost", pool.getPort(), agentId).start();
        agent = opened.poll(10, TimeUnit.SECONDS);
        return agent;
    }

    /** A connected VM's session with its telemetry cache, as AgentContext.open makes it. */
    private AgentSession session(String group, String name) {
        return session(group, name, null);
    }

    private AgentSession session(String group, String name, AgentConnection agent) {
        VM vm = vms.getOrCreateVm(new VmIdentifier(group + "/" + name, VmType.NAMED), 0L, "localhost");
        Connection connection = new Connection(vm, vm.getId());
        connection.setLicensed(true);
        VmTelemetryCache cache = vms.getCaches().resolveVmEntry(new String[] {group}, connection, false, System.nanoTime(), "", 0);
        return new AgentSession(new String[0], vm, cache, agent, null, connection);
    }

    /** The session kept where registerSession keeps it, below the licence check. */
    @SuppressWarnings("unchecked")
    private AgentSession register(AgentSession session) throws Exception {
        Field sessions = AgentContext.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        ((Map<VM, AgentSession>) sessions.get(vms)).put(session.getVm(), session);
        return session;
    }

    @Test
    void telemetryValuesAreStoredAndQueriedBackByInterval() throws Exception {
        TelemetryService telemetry = server.get(TelemetryService.class);
        AgentSession session = session("store", "app");
        long start = TimeSlot.floor(System.currentTimeMillis(), TimeSlot.Interval2.TWO_MINUTES) - 2 * MINUTE;
        telemetry.recordSnapshot(new TimeSlot(start), System.nanoTime(), Granularity.TEN_SECONDS);
        telemetry.sendTelemetry(session, "hp", "used", false, 100);
        telemetry.recordSnapshot(new TimeSlot(start + 10_000), System.nanoTime(), Granularity.TEN_SECONDS);
        telemetry.sendTelemetry(session, "hp", "used", false, 300);
        telemetry.recordSnapshot(new TimeSlot(start + 2 * MINUTE), System.nanoTime(), Granularity.TEN_SECONDS);
        // the two-minute slot ends, as the root's transaction flush closes it
        telemetry.recordSlot(start + 2 * MINUTE);

        // Three hours come in two-minute steps, which are read from the stored rows.
        VM vm = session.getVm();
        ServerFixture.await(() -> !telemetry.query(vm, "hp", TelemetryInterval.THREE_HOURS, start + 3 * MINUTE).getNoData());
        PlainTelemetryData data = telemetry.query(vm, "hp", TelemetryInterval.THREE_HOURS, start + 3 * MINUTE);
        long[] used = data.getSubIdToData().get("hpused");
        assertEquals(90, used.length);
        assertEquals(200, used[89]);
        assertEquals(Long.MIN_VALUE, used[88]);
        assertEquals(start + MINUTE, data.getTimeStamps()[89]);
        assertTrue(telemetry.query(vm, "hp", TelemetryInterval.THREE_HOURS, start - 3 * 60 * MINUTE).getNoData());
    }

    @Test
    void thresholdViolationRaisesTheTriggersAlert() throws Exception {
        TelemetryService telemetry = server.get(TelemetryService.class);
        AgentSession session = session("alerting", "web");
        PersistentTelemetryIdentifier heap = new PersistentTelemetryIdentifier("hp", "used");
        Threshold threshold = new Threshold();
        threshold.setTelemetryIdentifier(heap);
        threshold.setUpperBound(1000);
        threshold.setMinimumTime(0);
        threshold.setTarget(Threshold.Target.SINGLE_VMS);
        ThresholdTrigger trigger = new ThresholdTrigger();
        trigger.setThresholdIdentifier(new ThresholdIdentifier(heap));
        trigger.setTriggerActions(new ArrayList<>(List.of(new DashboardAlertAction(LogCategory.ERROR, "heap too large"))));
        // The group's config, saved as the web UI saves it, reaches the VM's cache and the group's triggers.
        GroupConfig group = GroupConfig.createDefault(new VmIdentifier("alerting", VmType.GROUP));
        group.setThresholdSettings(new ThresholdSettings());
        group.getThresholdSettings().setThresholds(new ArrayList<>(List.of(threshold)));
        group.setTriggerSettings(new TriggerSettings());
        group.getTriggerSettings().setTriggers(new ArrayList<>(List.of(trigger)));
        server.get(ConfigManager.class).replaceGroupConfigs(new BeanChangeSet<>(List.of(), List.of(), List.of(group), GroupConfig.class),
                AccessLevel.ADMIN, List.of());

        long now = System.currentTimeMillis();
        telemetry.recordSnapshot(new TimeSlot(now), System.nanoTime(), Granularity.TEN_SECONDS);
        telemetry.sendTelemetry(session, "hp", "used", false, 500);
        telemetry.sendTelemetry(session, "hp", "used", false, 1500);

        AlertStore alerts = server.get(AlertStore.class);
        ServerFixture.await(() -> !alerts.findAlerts(now, now, LogCategory.ERROR).isEmpty());
        Alert alert = alerts.findAlerts(now, now, LogCategory.ERROR).get(0);
        assertEquals("heap too large", alert.getDescription());
        assertEquals(session.getVm(), alert.getLastVM());
        ThresholdViolations violations = server.get(ThresholdViolations.class);
        ServerFixture.await(() -> violations.getMaxViolationTime(new ThresholdIdentifier(heap), session.getVm()) == now);
    }

    /** An agent on loopback answers the server's telemetry request; its used heap is the VM's next value. */
    @Test
    void telemetryOfAConnectedAgentReachesTheVmsCache() throws Exception {
        TelemetryService telemetry = server.get(TelemetryService.class);
        AgentSession session = session("polled", "app", connect("polled/app"));
        TimeSlot now = new TimeSlot();
        telemetry.recordSnapshot(now, System.nanoTime(), Granularity.TEN_SECONDS);
        vms.requestTelemetry(session);
        // closes the step (in the same slot, so nothing is stored)
        telemetry.recordSnapshot(now, System.nanoTime(), Granularity.TEN_SECONDS);

        long[] used = {Long.MIN_VALUE};
        session.getSource().forEachValue(new TelemetryIdentifier("hp", "used"), (vm, value) -> used[0] = value);
        assertTrue(used[0] > 0 && used[0] <= Runtime.getRuntime().totalMemory(), String.valueOf(used[0]));
    }

    /**
     * A group's saved MBean telemetry goes to the agent of a VM below it (as on a config change to
     * every connected VM), whose telemetry then carries the MBean's value. Applying the config starts
     * the agent's sampler, which calls the native library: its stand-in (stubs/) is loaded.
     */
    @Test
    void savedGroupConfigIsSentToTheAgent() throws Exception {
        PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
        System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
        BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
        ConnectionPool pool = new ConnectionPool(opened::add);
        pool.listen(0);
        Thread link = new ServerLink("localhost", pool.getPort(), "configured/app").start();
        AgentConnection agent = opened.poll(10, TimeUnit.SECONDS);
        try {
            MBeanTelemetryConfig threads = new MBeanTelemetryConfig();
            threads.setName("Threads");
            threads.setLines(new ArrayList<>(List.of(new MBeanLineConfig("java.lang:type=Threading", "ThreadCount", "count"))));
            GroupConfig group = GroupConfig.createDefault(new VmIdentifier("configured", VmType.GROUP));
            group.getTelemetrySettings().setUsed(true);
            group.getTelemetrySettings().setMbeanTelemetries(new ArrayList<>(List.of(threads)));
            server.get(ConfigManager.class).replaceGroupConfigs(new BeanChangeSet<>(List.of(), List.of(), List.of(group), GroupConfig.class),
                    AccessLevel.ADMIN, List.of());

            vms.sendGroupConfig(session("configured", "app", agent), true);
            TelemetrySnapshot telemetry = (TelemetrySnapshot) agent.getSession(SessionId.TELEMETRY);
            assertTrue(telemetry.getProbes().stream().anyMatch(data -> data.getName().startsWith("Threads") && data.getValue() > 0));
        } finally {
            link.interrupt();
            agent.close();
            pool.close();
        }
    }

    @Test
    void transactionTreesAreStoredAndMergedIntoTheHour() {
        NameDictionaryProvider trees = server.get(NameDictionaryProvider.class);
        VM vm = session("trees", "app").getVm();
        long hour = TransactionDataInterval.HOUR.getFloorStartTime(System.currentTimeMillis());
        trees.recordGroup(tree(2, 200), null, Collections.emptyList(), vm, hour, 1, null, null, null);
        trees.recordGroup(tree(3, 600), null, Collections.emptyList(), vm, hour + MINUTE, 1, null, null, null);

        TransactionTree merged = trees.loadLatest(vm.getId(), TransactionDataInterval.HOUR, TransactionDataType.TRANSACTION, hour + MINUTE).getTree();
        TransactionTree cart = merged.getChild(new TransactionTree("GET /cart", TransactionType.WEB, null));
        assertEquals(5, cart.getCount());
        assertEquals(800, cart.getTime());
        assertEquals(1, merged.getChildCount());
        assertEquals(1, cart.getPayloadCount());
        assertEquals(5, cart.getPayloads().get(0).getCount());
        TransactionTree minute = trees.loadLatest(vm.getId(), TransactionDataInterval.MINUTE, TransactionDataType.TRANSACTION, hour + MINUTE).getTree();
        assertEquals(3, minute.<TransactionTree>getChild(new TransactionTree("GET /cart", TransactionType.WEB, null)).getCount());
    }

    /**
     * The transaction views' "pooled VMs" are the pooled VMs whose trees were read: none for a named
     * VM however many minutes it stored, its pooled neighbour for their group.
     */
    @Test
    void transactionViewsCountOnlyPooledVms() {
        NameDictionaryProvider trees = server.get(NameDictionaryProvider.class);
        VM named = session("mixed", "app").getVm();
        VM pooled = vms.getOrCreateVm(new VmIdentifier("mixed/web/1", VmType.POOLED), 1L, "localhost");
        long minute = TransactionDataInterval.MINUTE.getFloorStartTime(System.currentTimeMillis());
        for (int i = 0; i < 3; i++) {
            trees.recordGroup(tree(1, 100), null, Collections.emptyList(), named, minute - i * MINUTE, 1, null, null, null);
        }
        VM group = vms.getGroupVm(new VmIdentifier("mixed", VmType.GROUP));
        for (VM vm : List.of(pooled, group)) {
            trees.recordGroup(tree(1, 100), null, Collections.emptyList(), vm, minute, 1, null, null, null);
        }
        TransactionQueryService views = server.get(TransactionQueryService.class);
        assertEquals(0, views.getTransactionTree(views.queryTransactionCursor(named, TransactionTreeInterval.HOUR, TransactionDataType.TRANSACTION),
                false, false).getContainedVmIds().length);
        assertArrayEquals(new long[] {pooled.getId()}, views.getTransactionTree(views.queryTransactionCursor(group, TransactionTreeInterval.HOUR,
                TransactionDataType.TRANSACTION), false, false).getContainedVmIds());
    }

    private static TransactionTree tree(long count, long time) {
        TransactionTree root = new TransactionTree();
        TransactionTree cart = root.getOrCreateChild(new TransactionTree("GET /cart", TransactionType.WEB, null));
        cart.addCount(count);
        cart.addTime(time);
        cart.addPayload(new Payload().populate(1, "insert into orders values (?, ?)", count, time, null));
        return root;
    }

    /** One web request with a query below it, as the woven code records it in this VM. */
    private static void recordRequest() {
        PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
        System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
        MetricsContext context = CallTreeRegistry.getInstance().getThreadContext();
        context.startNamedTransaction("GET /orders", TransactionType.WEB, true, null, null, null, 0);
        context.startNamedTransaction("OrderDao.load", TransactionType.POJO, true, null, null, null, 0);
        context.stopTransaction(null);
        context.stopTransaction(null);
    }

    /**
     * The agent's transaction data of an interval is stored for the VM and, once the group's VMs all
     * reported, for the group, whose dashboard shows the transaction; the group's policy trigger counts it.
     * The VM's Transactions view has one point for each two-minute slot, with the requests of both minutes,
     * and the slot's stored row holds them.
     */
    @Test
    void transactionsOfAConnectedAgentReachTheStoreAndTheDashboard() throws Exception {
        AgentSession session = session("shop", "app", connect("shop/app"));
        PolicyTrigger trigger = new PolicyTrigger();
        trigger.setFilter("GET /orders");
        trigger.setNormal(true);
        trigger.setTriggerActions(new ArrayList<>(List.of(new DashboardAlertAction(LogCategory.WARNING, "orders"))));
        GroupConfig group = GroupConfig.createDefault(new VmIdentifier("shop", VmType.GROUP));
        group.setTriggerSettings(new TriggerSettings());
        group.getTriggerSettings().setTriggers(new ArrayList<>(List.of(trigger)));
        server.get(ConfigManager.class).replaceGroupConfigs(new BeanChangeSet<>(List.of(), List.of(), List.of(group), GroupConfig.class),
                AccessLevel.ADMIN, List.of());
        // the last two-minute slot stays the last while the test runs
        long left = 2 * MINUTE - Math.floorMod(System.currentTimeMillis(), 2 * MINUTE);
        Thread.sleep(left < 10_000 ? left : 0);
        long flushTime = TimeSlot.floor(System.currentTimeMillis(), TimeSlot.Interval2.TWO_MINUTES) - 2 * MINUTE;
        recordRequest();
        vms.requestTransactions(session, flushTime, System.nanoTime());

        TransactionTree stored = server.get(NameDictionaryProvider.class).loadLatest(session.getVm().getId(),
                TransactionDataInterval.MINUTE, TransactionDataType.TRANSACTION, flushTime).getTree();
        TransactionTree orders = stored.getChild(new TransactionTree("GET /orders", TransactionType.WEB, TransactionTreePolicyType.NORMAL.getTypeString()));
        assertEquals(1, orders.getCount());
        assertEquals(1, orders.getChildCount());
        assertTrue(vms.getDashboardTransactions(SparkLineRange.LAST_HOUR, new VmIdentifier("shop", VmType.GROUP)).stream()
                .anyMatch(t -> t.getName().equals("GET /orders") && t.getTransactionType() == TransactionType.WEB));
        AlertStore alerts = server.get(AlertStore.class);
        ServerFixture.await(() -> !alerts.findAlerts(flushTime, flushTime, LogCategory.WARNING).isEmpty());
        assertEquals(session.getVm(), alerts.findAlerts(flushTime, flushTime, LogCategory.WARNING).get(0).getLastVM());
        recordRequest();
        vms.requestTransactions(session, flushTime + MINUTE, System.nanoTime());
        long[] counts = vms.getTelemetryTypes().getTelemetryData(session.getVm(), Telemetry.TRANSACTIONS.getMainId(), TelemetryInterval.TEN_MINUTES,
                System.currentTimeMillis(), false).getRootNode().getData().get(0).getData();
        // two transactions a request: the web request and the one inside it
        assertEquals(List.of(Long.MIN_VALUE, 4L), List.of(counts[counts.length - 2], counts[counts.length - 1]));
        // the row stored for the slot, which a restart reads back, holds the slot's count
        long[] row = {Long.MIN_VALUE};
        TelemetryIdentifier transactions = new TelemetryIdentifier(Telemetry.TRANSACTIONS.getMainId(), "t");
        ServerFixture.await(() -> {
            server.get(DataLoader.class).readRows(Granularity.TWO_MINUTES, session.getVm(), flushTime, flushTime + 1,
                    (vmId, time, identifiers, values) -> row[0] = values[identifiers.indexOf(transactions)]);
            return row[0] == 4;
        });
    }

    /**
     * The telemetry poll asks each session's agent for a heap histogram when its group's periodic
     * heap snapshot is due (here every hour, so at once) and stores it. The session is kept where
     * registerSession keeps it, below the licence check.
     */
    @Test
    void periodicHeapSnapshotIsStoredWhenDue() throws Exception {
        AgentSession session = register(session("heaps", "app", connect("heaps/app")));
        GroupConfig group = GroupConfig.createDefault(new VmIdentifier("heaps", VmType.GROUP));
        group.getRecordingOptions().setUsed(true);
        group.getRecordingOptions().setHeapHours(1);
        server.get(ConfigManager.class).replaceGroupConfigs(new BeanChangeSet<>(List.of(), List.of(), List.of(group), GroupConfig.class),
                AccessLevel.ADMIN, List.of());
        long start = System.currentTimeMillis();
        vms.pollTelemetry();

        SnapshotStore snapshots = server.get(SnapshotStore.class);
        ServerFixture.await(() -> !snapshots.getPeriodicSnapshots(session.getVm(), SnapshotType.HEAP, start, System.currentTimeMillis()).isEmpty());

        // With a monthly interval (721 hours) the next poll is not due: the histogram just taken
        // keeps the VM's heap timeout where it is.
        long taken = session.getSource().getTimeout();
        group.getRecordingOptions().setHeapHours(721);
        server.get(ConfigManager.class).replaceGroupConfigs(new BeanChangeSet<>(List.of(), List.of(), List.of(group), GroupConfig.class),
                AccessLevel.ADMIN, List.of());
        vms.pollTelemetry();
        Thread.sleep(1000);
        assertEquals(taken, session.getSource().getTimeout());
    }

    /**
     * A sample batch the agent pushes is stored for its VM and its group, and the sample is read back
     * with its JDBC payload (description, probe type, count and time). AgentContext.open hands the
     * connection's pushes to the sampler before the licence check, which refuses this VM; its
     * connection stays open here.
     */
    @Test
    void pushedSampleBatchIsStoredForTheVmAndItsGroup() throws Exception {
        assertFalse(vms.open(connect("sampled/app")));
        long start = System.currentTimeMillis();
        CallTreeNode tree = new CallTreeNode();
        tree.getOrCreateChild(new CallTreeNode(null, "CartServlet", "doGet", 1));
        SampleBatch batch = new SampleBatch();
        // a JDBC statement the sample's transaction ran, as the agent's sampler interns it
        Payload query = new Payload().populate(TorrenexProbe.JDBC.getProbeType(), "select * from carts where id = ?", 2, 40_000, null);
        batch.getSamples().add(new SampleRecord("GET /cart", TransactionType.WEB.getId(), PolicyEventType.SLOW, System.nanoTime(), tree,
                new HashMap<>(Map.of(query, query)), null));
        ErrorLog.getInstance().send(SessionId.SAMPLE_DATA, null, batch, null, 0L);

        SampleStore samples = server.get(SampleStore.class);
        TransactionInfo info = new TransactionInfo("GET /cart", TransactionType.WEB);
        VM vm = vms.getOrCreateVm(new VmIdentifier("sampled/app", VmType.NAMED), 0L, null);
        ServerFixture.await(() -> Set.of(info).equals(samples.findTransactions(vm, start, PolicyEventType.SLOW)));
        assertEquals(Set.of(info), samples.findTransactions(vms.getGroupVm(vm.getParentIdentifier()), start, PolicyEventType.SLOW));
        SampleData data = samples.getSampleData(samples.createSampleCursor(info, PolicyEventType.SLOW, vm, System.currentTimeMillis(), null));
        Payload2 read = data.getPayloads().iterator().next();
        assertEquals(List.of("select * from carts where id = ?", TorrenexProbe.JDBC.getProbeType(), 2L, 40_000L),
                List.of(read.getDescription(), read.getType(), read.getCount(), read.getTime()));
    }

    /**
     * A session's view settings saved as the server stops are in the database files once the stop
     * closed the pools (copied then, as the JVM's exit leaves them), and the server's classes read
     * them when they start again on those files.
     */
    @Test
    void viewSettingsSavedAtTheStopAreThereAfterARestart() throws Exception {
        User user = new User();
        user.setLoginName("viewer");
        user.setAccessLevel(AccessLevel.PROFILER);
        server.get(UserManager.class).store(user);
        UserServiceImpl session = (UserServiceImpl) server.get(SessionFactory.class).createSession(user, server.get(LogServer.class));
        ViewSettings settings = new ViewSettings();
        settings.getVmPanelSettings().setSparkLineRange(SparkLineRange.LAST_DAY);
        settings.getVmPanelSettings().setSparkLineScaleMode(SparkLineScaleMode.COMMON);
        session.setViewSettings(settings);
        server.close();
        Path files = Files.createDirectory(directory.resolve("after-exit"));
        try (var dbFiles = Files.list(directory)) {
            for (Path file : (Iterable<Path>) dbFiles.filter(Files::isRegularFile)::iterator) {
                Files.copy(file, files.resolve(file.getFileName()));
            }
        }

        server = new ServerFixture(files);
        VmPanelSettings stored = server.get(UserManager.class).getByLoginName("viewer").getViewSettings().getVmPanelSettings();
        assertEquals(SparkLineRange.LAST_DAY, stored.getSparkLineRange());
        assertEquals(SparkLineScaleMode.COMMON, stored.getSparkLineScaleMode());
    }

    /** A demo session's reset is refused before it reloads the session's user from the store or changes its access level. */
    @Test
    void demoSessionRefusesAResetBeforeItRuns() throws Exception {
        User user = new User();
        user.setLoginName("demo");
        user.setAccessLevel(AccessLevel.ADMIN);
        server.get(UserManager.class).store(user);
        DemoRestrictedUserService session = server.injector.createChildInjector(b -> {
            b.bind(User.class).annotatedWith(Assisted.class).toInstance(user);
            b.bind(LogServer.class).annotatedWith(Assisted.class).toInstance(server.get(LogServer.class));
        }).getInstance(DemoRestrictedUserService.class);
        assertThrows(SecurityException.class, session::reset);
        assertSame(user, session.getCurrentUser());
        assertEquals(AccessLevel.ADMIN, user.getAccessLevel());
    }

    /** A VM past the licence count is refused on connecting and listed as unlicensed, with the port its agent connected from. */
    @Test
    void refusedVmIsShownUnlicensed() throws Exception {
        assertFalse(vms.open(connect("refused/app")));
        VmDataHolder holder = vms.getVmData(VmFilter.RECENT, new VmIdentifier("refused/app", VmType.NAMED), SparkLineRange.LAST_HOUR, List.of());
        assertFalse(holder.isConnected());
        assertFalse(holder.isLicensed());
        assertEquals(agent.getRemoteAddress().getPort(), holder.getPort());
    }

    /**
     * Without a licence key the server has no licence to give (it makes none), so the first VM is
     * past the count: its session is refused, not found, and a request to it comes back as an error.
     */
    @Test
    void vmPastTheLicenceCountIsRefused() {
        assertFalse(server.get(LicenseManager.class).isLicensed());
        AgentSession session = session("licensed", "app");
        VM vm = session.getVm();

        assertFalse(vms.registerSession(session));
        assertNull(vms.findSession(vm));
        assertFalse(vms.isConnected(vm));
        assertNull(vms.getBeanInfo(vm, "java.lang:type=Memory", true, true));
        assertTrue(vms.setAttribute(vm, "java.lang:type=Memory", null, null).getMessage().endsWith("is not connected"));
    }

    /**
     * A firing trigger's actions: the e-mail reaches an SMTP listener on loopback through the global
     * SMTP settings, the inbox entry goes to the user, and the VM's heap dump (HPROF, kept compressed)
     * is listed among the snapshot files (renamed as the Snapshot Files view saves it) and linked from
     * the user's inbox; a thread dump asked for
     * from the VMs view is listed as text. The VM's session is kept where registerSession keeps it,
     * below the licence check.
     */
    @Test
    void triggerActionsSendMailFillTheInboxAndListTheHeapDump() throws Exception {
        CompletableFuture<String> mail = new CompletableFuture<>();
        ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> receiveMail(smtp, mail)).start();
        SmtpConfig smtpConfig = server.get(ConfigManager.class).getGlobalConfig(false).getSmtpConfig();
        smtpConfig.setHost("127.0.0.1");
        smtpConfig.setPort(smtp.getLocalPort());
        smtpConfig.setFromEmail("server@localhost");
        User user = new User();
        user.setLoginName("ops");
        user.setAccessLevel(AccessLevel.PROFILER);
        server.get(UserManager.class).store(user);

        BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
        ConnectionPool pool = new ConnectionPool(opened::add);
        pool.listen(0);
        Thread link = new ServerLink("localhost", pool.getPort(), "fired/app").start();
        AgentConnection agent = opened.poll(10, TimeUnit.SECONDS);
        try {
            VM vm = register(session("fired", "app", agent)).getVm();

            TriggerHandler.fireActions(vms, List.of(new EmailAction("ops@localhost", "Error", "heap too large"),
                    new InboxAction("look at the heap"), new HeapDumpAction("big heap", false)), null, vm, System.currentTimeMillis());

            String received = mail.get(30, TimeUnit.SECONDS);
            assertTrue(received.contains("Subject: [Error] " + vm.getDisplayHierarchyPath()) && received.contains("heap too large"), received);
            UserServiceImpl service = (UserServiceImpl) server.get(SessionFactory.class).createSession(user, server.get(LogServer.class));
            ServerFixture.await(() -> service.getInbox().size() == 2);
            Collection<SnapshotFile> files = service.getSnapshotFiles(SnapshotFileType.HEAP_DUMP, vm);
            assertEquals(1, files.size());
            SnapshotFile file = files.iterator().next();
            assertEquals("big heap", file.getName());
            assertEquals(vm, file.getVm());
            try (DataInputStream hprof = new DataInputStream(new GZIPInputStream(new FileInputStream(file.getFile())))) {
                assertEquals("JAVA PROFILE", new String(hprof.readNBytes(12), "US-ASCII"));
            }
            assertEquals(file.getFile(), service.getSnapshotFile(file.getId()).getFile());
            file.setName("renamed");
            service.removeSnapshotFiles(new BeanChangeSet<>(List.of(file), List.of(), List.of(), SnapshotFile.class));
            assertEquals("renamed", service.getSnapshotFile(file.getId()).getName());
            assertTrue(service.getSnapshotFiles(SnapshotFileType.JFR, null).isEmpty());
            List<String> inbox = new ArrayList<>();
            for (InboxItem item : service.getInbox()) {
                inbox.add(item.getMessage() + "|" + item.getSnapshotFileId());
            }
            assertTrue(inbox.containsAll(List.of("look at the heap|null", "Heap dump in " + vm.getDisplayHierarchyPath() + "|" + file.getId())), inbox.toString());

            vms.exportSnapshot(vm, false);
            ServerFixture.await(() -> service.getSnapshotFiles(SnapshotFileType.THREAD_DUMP, vm).size() == 1);
            Path threads = service.getSnapshotFiles(SnapshotFileType.THREAD_DUMP, vm).iterator().next().getFile().toPath();
            assertTrue(threads.toString().endsWith(".txt") && Files.readString(threads).contains("Full thread dump"), threads.toString());
        } finally {
            link.interrupt();
            agent.close();
            pool.close();
            smtp.close();
        }
    }

    /** Speaks enough SMTP for one mail and completes with what came after DATA. */
    private static void receiveMail(ServerSocket smtp, CompletableFuture<String> mail) {
        try (Socket socket = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            out.print("220 localhost\r\n");
            out.flush();
            StringBuilder data = new StringBuilder();
            for (String line = in.readLine(); line != null && !line.startsWith("QUIT"); line = in.readLine()) {
                if (line.startsWith("DATA")) {
                    out.print("354 go on\r\n");
                    out.flush();
                    for (line = in.readLine(); line != null && !line.equals("."); line = in.readLine()) {
                        data.append(line).append('\n');
                    }
                }
                out.print("250 ok\r\n");
                out.flush();
            }
            out.print("221 bye\r\n");
            mail.complete(data.toString());
        } catch (Exception e) {
            mail.completeExceptionally(e);
        }
    }
}
