package com.torrenex.server;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.alert.AlertStore;
import com.torrenex.cache.VmTelemetryCache;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.data.config.triggers.actions.DashboardAlertAction;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.diagnostics.AgentSession;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.license.LicenseManager;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.telemetry.Granularity;
import com.torrenex.telemetry.PlainTelemetryData;
import com.torrenex.telemetry.TelemetryService;
import com.torrenex.threshold.ThresholdViolations;
import com.torrenex.util.TimeSlot;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Step 10: the server's core services as it joins them: telemetry values of a VM's cache stored
 * and queried back, a threshold raising an alert, transaction trees stored and merged, and the
 * licence limit on connecting VMs.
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
        VM vm = vms.getOrCreateVm(new VmIdentifier(group + "/" + name, VmType.NAMED), 0L, "localhost");
        Connection connection = new Connection(vm, vm.getId());
        connection.setLicensed(true);
        VmTelemetryCache cache = vms.getCaches().resolveVmEntry(new String[] {group}, connection, false, System.nanoTime(), "", 0);
        return new AgentSession(new String[0], vm, cache, null, null, connection);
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
        session.getSource().setThresholds(List.of(threshold));
        ThresholdTrigger trigger = new ThresholdTrigger();
        trigger.setThresholdIdentifier(new ThresholdIdentifier(heap));
        trigger.setTriggerActions(List.of(new DashboardAlertAction(LogCategory.ERROR, "heap too large")));
        vms.getCaches().getRecorder().updateTriggers(List.of(trigger));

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
