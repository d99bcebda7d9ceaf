package com.torrenex.server;

import com.torrenex.agent.ServerLink;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.config.telemetry.MBeanLineConfig;
import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.serialization.SessionId;
import com.torrenex.agent.telemetry.TelemetrySnapshot;
import com.torrenex.alert.AlertStore;
import com.torrenex.cache.VmTelemetryCache;
import com.torrenex.connection.AgentConnection;
import com.torrenex.connection.ConnectionPool;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.config.thresholds.ThresholdSettings;
import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.data.config.triggers.TriggerSettings;
import com.torrenex.data.config.triggers.actions.DashboardAlertAction;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.diagnostics.AgentSession;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.license.LicenseManager;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.sampling.NameDictionaryProvider;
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

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Step 10: the server's core services as it joins them: telemetry values of a VM's cache stored
 * and queried back, a configured threshold raising an alert, an agent's telemetry polled into the
 * VM's cache, transaction trees stored and merged, and the licence limit on connecting VMs.
 */
class ServerServicesTest {

    private static final long MINUTE = 60_000L;

    /** A server of its own for each test: the telemetry's timeline starts with the test. */
    @TempDir
    Path directory;
    private ServerFixture server;
    private AgentContext vms;

    @BeforeEach
    void start() throws Exception {
        server = new ServerFixture(directory);
        vms = server.get(AgentContext.class);
    }

    @AfterEach
    void stop() {
        server.close();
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
        BlockingQueue<AgentConnection> opened = new LinkedBlockingQueue<>();
        ConnectionPool pool = new ConnectionPool(opened::add);
        pool.listen(0);
        Thread link = new ServerLink("localhost", pool.getPort(), "polled/app").start();
        AgentConnection agent = opened.poll(10, TimeUnit.SECONDS);
        try {
            TelemetryService telemetry = server.get(TelemetryService.class);
            AgentSession session = session("polled", "app", agent);
            TimeSlot now = new TimeSlot();
            telemetry.recordSnapshot(now, System.nanoTime(), Granularity.TEN_SECONDS);
            vms.requestTelemetry(session);
            // closes the step (in the same slot, so nothing is stored)
            telemetry.recordSnapshot(now, System.nanoTime(), Granularity.TEN_SECONDS);

            long[] used = {Long.MIN_VALUE};
            session.getSource().forEachValue(new TelemetryIdentifier("hp", "used"), (vm, value) -> used[0] = value);
            assertTrue(used[0] > 0 && used[0] <= Runtime.getRuntime().totalMemory(), String.valueOf(used[0]));
        } finally {
            link.interrupt();
            agent.close();
            pool.close();
        }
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
        TransactionTree minute = trees.loadLatest(vm.getId(), TransactionDataInterval.MINUTE, TransactionDataType.TRANSACTION, hour + MINUTE).getTree();
        assertEquals(3, minute.<TransactionTree>getChild(new TransactionTree("GET /cart", TransactionType.WEB, null)).getCount());
    }

    private static TransactionTree tree(long count, long time) {
        TransactionTree root = new TransactionTree();
        TransactionTree cart = root.getOrCreateChild(new TransactionTree("GET /cart", TransactionType.WEB, null));
        cart.addCount(count);
        cart.addTime(time);
        return root;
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
}
