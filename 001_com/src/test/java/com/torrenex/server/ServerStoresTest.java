package com.torrenex.server;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.alert.AlertStore;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.data.snapshot.Snapshot;
import com.torrenex.data.snapshot.SnapshotType;
import com.torrenex.data.snapshot.heap.HeapData;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.diagnostics.DataRetention;
import com.torrenex.data.user.InboxItem;
import com.torrenex.data.user.User;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.heap.service.InboxStoreImpl;
import com.torrenex.heap.service.SnapshotStore;
import com.torrenex.threshold.ThresholdViolations;
import com.torrenex.util.Direction;
import com.welneria.framework.events.ViolationCount;
import com.mchange.v2.c3p0.C3P0Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The alert and threshold violation rows as the server's stores write and read them, and
 * the retention that deletes old rows (also the inbox's); the inbox's telemetry ids and snapshot files.
 */
class ServerStoresTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @TempDir
    static Path directory;
    private static ServerFixture server;
    private static AgentContext vms;
    private static VM group;
    private static VM app;

    @BeforeAll
    static void start() throws Exception {
        server = new ServerFixture(directory);
        vms = server.get(AgentContext.class);
        group = vms.getGroupVm(new VmIdentifier("prod", VmType.GROUP));
        app = vms.getOrCreateVm(new VmIdentifier("prod/app", VmType.NAMED), 0L, "localhost");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void alertsAreReadBackByTimeCategoryAndGroup() throws Exception {
        AlertStore alerts = server.get(AlertStore.class);
        long now = System.currentTimeMillis();
        alerts.insert(new Alert(group, now, LogCategory.ERROR, "x".repeat(1500), app));
        alerts.insert(new Alert(vms.getRootVm(), now, LogCategory.INFO, "root", null));
        ServerFixture.await(() -> alerts.findAlerts(now, now, null).size() == 2);

        List<Alert> errors = alerts.findAlerts(now, now, LogCategory.ERROR);
        assertEquals(1, errors.size());
        assertEquals(1000, errors.get(0).getDescription().length());
        assertEquals(group, errors.get(0).getGroupVm());
        assertEquals(app, errors.get(0).getLastVM());
        assertEquals(errors.get(0).getDescription(), alerts.findAlertsForVm(group, now, now).get(0).getDescription());
        assertEquals(1, alerts.findAlertsForVm(group, now, now).size());
        assertEquals(2, alerts.findAlertsForVm(null, now, now).size());
        assertTrue(alerts.findAlerts(now + 1, now + DAY, null).isEmpty());
    }

    @Test
    void violationsAreReadBackAndCountedUpTheGroups() throws Exception {
        ThresholdViolations violations = server.get(ThresholdViolations.class);
        ThresholdIdentifier connections = new ThresholdIdentifier(new PersistentTelemetryIdentifier(Telemetry.CONNECTIONS.getMainId(), ""));
        ThresholdIdentifier slow = new ThresholdIdentifier(new PersistentTelemetryIdentifier(Telemetry.TRANSACTIONS.getMainId(), "t"), "slow checkout");
        violations.recordViolation(app, 1000, connections);
        violations.recordViolation(app, 2000, slow);
        violations.recordViolation(app, 3000, slow);
        ServerFixture.await(() -> violations.getMaxViolationTime(slow, app) == 3000);
        assertEquals(1000, violations.getMaxViolationTime(connections, app));
        assertEquals(Long.MIN_VALUE, violations.getMaxViolationTime(slow, group));

        List<String> visited = new ArrayList<>();
        violations.visitViolations(1500, 3000, app, (identifier, time) -> visited.add(identifier.getCustomName() + "@" + time));
        assertEquals(List.of("slow checkout@2000", "slow checkout@3000"), visited);

        Group<Map<ThresholdIdentifier, ViolationCount>> counts = violations.getViolationCounts(vms.getRootVm(), 0, 5000);
        assertEquals(2, counts.getData().get(slow).count);
        Group<Map<ThresholdIdentifier, ViolationCount>> prod = counts.getGroupChildren().get(new VmIdentifier("prod", VmType.GROUP));
        assertEquals(1, prod.getData().get(connections).count);
        assertEquals(2, prod.getVmDataMap().get(app).get(slow).count);
    }

    /** The retention task the stores register, run on the alert table with 30 days. */
    @Test
    void retentionDeletesOnlyRowsOlderThanItsDays() throws Exception {
        AlertStore alerts = server.get(AlertStore.class);
        long now = System.currentTimeMillis();
        alerts.insert(new Alert(group, now - 31 * DAY, LogCategory.WARNING, "old", app));
        alerts.insert(new Alert(group, now - 29 * DAY, LogCategory.WARNING, "kept", app));
        ServerFixture.await(() -> alerts.findAlerts(0, now, LogCategory.WARNING).size() == 2);

        runRetention(AlertStore.TABLE_NAME, "alertTime", new DataRetention.RetentionProvider() {
            @Override
            public int getRetentionDays() {
                return 30;
            }
        });

        List<Alert> left = alerts.findAlerts(0, now, LogCategory.WARNING);
        assertEquals(1, left.size());
        assertEquals("kept", left.get(0).getDescription());
    }

    /** The inbox store's retention, with the alert days (30), deletes the older inbox item. */
    @Test
    void inboxItemsAgeOutWithTheAlertDays() throws Exception {
        InboxStoreImpl inbox = server.get(InboxStoreImpl.class);
        long now = System.currentTimeMillis();
        for (String age : new String[] {"31", "29"}) {
            InboxItem item = new InboxItem();
            item.setLoginName("ops");
            item.setDate(new Date(now - Long.parseLong(age) * DAY));
            item.setMessage(age);
            inbox.addItem(item);
        }
        Field retention = InboxStoreImpl.class.getDeclaredField("retention");
        retention.setAccessible(true);
        runRetention(InboxStoreImpl.TABLE_NAME, "itemTime", (DataRetention.RetentionProvider) retention.get(inbox));

        User ops = new User();
        ops.setLoginName("ops");
        assertEquals("29", inbox.listItems(ops).iterator().next().getMessage());
        assertEquals(1, inbox.listItems(ops).size());
    }

    /** A VM stored for the first time is kept among the telemetry ids the users are told of. */
    @Test
    void newVmIsKeptAmongTheTelemetryIds() throws Exception {
        try (Connection connection = C3P0Registry.pooledDataSourceByName("torrenex").getConnection();
                PreparedStatement select = connection.prepareStatement("select hierarchyPath from " + InboxStoreImpl.TELEMETRY_ID_TABLE + " where vmId=?")) {
            select.setLong(1, app.getId());
            ResultSet result = select.executeQuery();
            assertTrue(result.next());
            assertEquals("prod/app", result.getString(1));
        }
    }

    /** A pool lists the snapshot files of its instances. */
    @Test
    void poolListsTheSnapshotFilesOfItsInstances() throws Exception {
        InboxStoreImpl inbox = server.get(InboxStoreImpl.class);
        VM pool = vms.getGroupVm(new VmIdentifier("prod/web", VmType.POOL));
        VM instance = vms.getOrCreateVm(new VmIdentifier("prod/web/1", VmType.POOLED), 1L, "localhost");
        inbox.addSnapshotFile(instance, SnapshotFileType.THREAD_DUMP, "threads", Files.createFile(directory.resolve("threads.txt")).toFile(), 0);
        assertEquals(1, inbox.getSnapshotFiles(null, pool).size());
        assertEquals("threads", inbox.getSnapshotFiles(null, pool).iterator().next().getName());
    }

    /** A heap snapshot taken by hand is read back at its time as manual, not periodic. */
    @Test
    void manualSnapshotIsReadBackAsManual() throws Exception {
        SnapshotStore snapshots = server.get(SnapshotStore.class);
        long now = System.currentTimeMillis();
        snapshots.saveSnapshot(app, group, SnapshotType.HEAP, now, false, new HeapData());
        Snapshot snapshot = snapshots.getSnapshotAt(app, SnapshotType.HEAP, now, Direction.CURRENT);
        assertEquals(now, snapshot.getTimestamp());
        assertFalse(snapshot.isPeriodic());
    }

    /** One run of the retention task the stores register. */
    private static void runRetention(String table, String timeColumn, DataRetention.RetentionProvider provider) throws Exception {
        Constructor<DataRetention> constructor = DataRetention.class.getDeclaredConstructor(String.class, String.class, DataRetention.RetentionProvider.class);
        constructor.setAccessible(true);
        Method run = DataRetention.class.getDeclaredMethod("consolidate");
        run.setAccessible(true);
        run.invoke(constructor.newInstance(table, timeColumn, provider));
    }
}
