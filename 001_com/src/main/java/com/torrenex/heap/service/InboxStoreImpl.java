package com.torrenex.heap.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.welneria.framework.lifecycle.Lifecycle;
import com.torrenex.b.inbox.InboxNotifier;
import com.torrenex.b.inbox.InboxStore;
import com.torrenex.b.inbox.InboxType;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.data.user.InboxItem;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.diagnostics.DataRetention;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.util.SqlDialect;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Keeps the users' inbox items in the "inbox_item" table, the ids of VMs reported to the users
 * in "telemetry_id" and the snapshot files requested from the VMs in "snapshot_file", all on the
 * DATA connection. Inbox items are kept for the alert days.
 */
@Singleton
public class InboxStoreImpl extends DatabaseAccess implements InboxStore, Lifecycle {

    public static final String TABLE_NAME = "inbox_item";
    public static final String TELEMETRY_ID_TABLE = "telemetry_id";
    public static final String SNAPSHOT_FILE_TABLE = "snapshot_file";

    private final InboxNotifier notifier;
    private final UserManager userManager;
    @Inject
    private AgentContext vms;
    @Inject
    private ConfigManager configManager;

    private final DataRetention.RetentionProvider retention = new DataRetention.RetentionProvider() {
        @Override
        public int getRetentionDays() {
            return configManager.getGlobalConfig(false).getAlertDays();
        }

        @Override
        protected void deleteOlderThan(Connection connection, String table, String timeColumn, long time) throws SQLException {
            InboxStoreImpl.this.deleteOlderThan(connection, time);
        }
    };

    @Inject
    public InboxStoreImpl(InboxNotifier notifier, UserManager userManager) {
        this.notifier = notifier;
        this.userManager = userManager;
    }

    @Override
    public void postConstruct() {
        executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error creating inbox tables") {
            @Override
            public void execute(Connection con) throws Exception {
                try (Statement statement = con.createStatement()) {
                    SqlDialect dialect = SqlDialect.getInstance();
                    dialect.createTable(statement, TABLE_NAME + " (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                            + " loginName VARCHAR(255) NOT NULL, itemTime BIGINT NOT NULL, name VARCHAR(255),"
                            + " message MEDIUMTEXT, snapshotFileId BIGINT, snapshotFileType VARCHAR(20), itemRead BOOL NOT NULL)");
                    dialect.createIndexIfMissing(statement, TABLE_NAME + "_login_name", TABLE_NAME, "loginName");
                    dialect.createTable(statement, TELEMETRY_ID_TABLE + " (vmId BIGINT NOT NULL PRIMARY KEY,"
                            + " hierarchyPath VARCHAR(1000))");
                    dialect.createTable(statement, SNAPSHOT_FILE_TABLE + " (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
                            + " vmId BIGINT NOT NULL, fileType VARCHAR(20) NOT NULL, name VARCHAR(255), fileTime BIGINT NOT NULL,"
                            + " path VARCHAR(1000) NOT NULL, uncompressedLength BIGINT NOT NULL)");
                }
            }
        });
        DataRetention.register(TABLE_NAME, "itemTime", retention);
    }

    @Override
    public void storeSnapshot(User user, SnapshotFile file, VM vm, String callSiteName, String kind) {
        InboxItem item = new InboxItem();
        item.setLoginName(user.getLoginName());
        item.setDate(file.getDateCreated());
        item.setName(file.getName());
        item.setMessage(kind + (callSiteName == null ? "" : " at " + callSiteName)
                + (vm == null ? "" : " in " + vm.getDisplayHierarchyPath()));
        item.setSnapshotFileId(file.getId());
        item.setSnapshotFileType(file.getType());
        addItem(item);
    }

    @Override
    public void saveTelemetryIds(Connection connection, List<VM> newVms) throws SQLException {
        try (PreparedStatement upsert = connection.prepareStatement(
                SqlDialect.getInstance().buildUpsert(TELEMETRY_ID_TABLE, "vmId", "hierarchyPath"))) {
            for (VM vm : newVms) {
                upsert.setLong(1, vm.getId());
                upsert.setString(2, vm.getHierarchyPath());
                upsert.executeUpdate();
            }
        }
        for (User user : userManager.getAllUsers()) {
            notifier.notifyUser(user, InboxType.TELEMETRY_IDS);
        }
    }

    @Override
    public void deleteOlderThan(Connection connection, long time) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement("delete from " + TABLE_NAME + " where itemTime<?")) {
            delete.setLong(1, time);
            delete.executeUpdate();
        }
    }

    @Override
    public void addItem(final InboxItem item) {
        executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error storing inbox item") {
            @Override
            public void execute(Connection con) throws Exception {
                try (PreparedStatement insert = con.prepareStatement("insert into " + TABLE_NAME
                        + " (loginName, itemTime, name, message, snapshotFileId, snapshotFileType, itemRead)"
                        + " values (?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    insert.setString(1, item.getLoginName());
                    insert.setLong(2, item.getDate() == null ? System.currentTimeMillis() : item.getDate().getTime());
                    insert.setString(3, item.getName());
                    insert.setString(4, item.getMessage() == null ? "" : item.getMessage());
                    insert.setObject(5, item.getSnapshotFileId());
                    insert.setString(6, item.getSnapshotFileType() == null ? null : item.getSnapshotFileType().name());
                    insert.setBoolean(7, item.isItemRead());
                    insert.executeUpdate();
                    try (ResultSet keys = insert.getGeneratedKeys()) {
                        if (keys.next()) {
                            item.setId(keys.getLong(1));
                        }
                    }
                }
            }
        });
        User user = userManager.getByLoginName(item.getLoginName());
        if (user != null) {
            notifier.notifyUser(user, InboxType.INBOX);
        }
    }

    @Override
    public void removeItem(final InboxItem item) {
        executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error removing inbox item") {
            @Override
            public void execute(Connection con) throws Exception {
                try (PreparedStatement delete = con.prepareStatement("delete from " + TABLE_NAME + " where id=?")) {
                    delete.setLong(1, item.getId());
                    delete.executeUpdate();
                }
            }
        });
    }

    @Override
    public Collection<InboxItem> listItems(final User user) {
        return query(ConnectionKind.DATA, new QueryTask<Collection<InboxItem>>("error listing inbox items", Collections.<InboxItem>emptyList()) {
            @Override
            public Collection<InboxItem> call(Connection con) throws Throwable {
                List<InboxItem> items = new ArrayList<>();
                try (PreparedStatement select = con.prepareStatement("select id, itemTime, name, message, snapshotFileId,"
                        + " snapshotFileType, itemRead from " + TABLE_NAME + " where loginName=? order by itemTime")) {
                    select.setString(1, user.getLoginName());
                    try (ResultSet result = select.executeQuery()) {
                        while (result.next()) {
                            InboxItem item = new InboxItem();
                            item.setId(result.getLong("id"));
                            item.setLoginName(user.getLoginName());
                            item.setDate(new Date(result.getLong("itemTime")));
                            item.setName(result.getString("name"));
                            item.setMessage(result.getString("message"));
                            long fileId = result.getLong("snapshotFileId");
                            item.setSnapshotFileId(result.wasNull() ? null : fileId);
                            String type = result.getString("snapshotFileType");
                            item.setSnapshotFileType(type == null ? null : SnapshotFileType.valueOf(type));
                            item.setItemRead(result.getBoolean("itemRead"));
                            items.add(item);
                        }
                    }
                }
                return items;
            }
        });
    }

    @Override
    public SnapshotFile addSnapshotFile(final VM vm, final SnapshotFileType type, final String name, final File file, final long uncompressedLength) {
        return query(ConnectionKind.DATA, new QueryTask<SnapshotFile>("error recording snapshot file") {
            @Override
            public SnapshotFile call(Connection con) throws Throwable {
                long time = System.currentTimeMillis();
                try (PreparedStatement insert = con.prepareStatement("insert into " + SNAPSHOT_FILE_TABLE
                        + " (vmId, fileType, name, fileTime, path, uncompressedLength) values (?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    insert.setLong(1, vm.getId());
                    insert.setString(2, type.name());
                    insert.setString(3, name);
                    insert.setLong(4, time);
                    insert.setString(5, file.getAbsolutePath());
                    insert.setLong(6, uncompressedLength);
                    insert.executeUpdate();
                    try (ResultSet keys = insert.getGeneratedKeys()) {
                        keys.next();
                        return new SnapshotFile(keys.getLong(1), name, type, vm, new Date(time), file, uncompressedLength);
                    }
                }
            }
        });
    }

    @Override
    public Collection<SnapshotFile> getSnapshotFiles(SnapshotFileType type, VM vm) {
        List<SnapshotFile> files = new ArrayList<>();
        for (SnapshotFile file : selectSnapshotFiles(type == null ? "" : " where fileType=?", type == null ? null : type.name())) {
            // a pool's instances lie below its path, as AgentContext.getRelatedVms finds them
            if (vm == null || file.getVm().isIncluded(vm.getQualifiedIdentifier())
                    || vm.getType() == VmType.POOL && file.getVm().getHierarchyPath().startsWith(vm.getHierarchyPath() + VmIdentifier.SEPARATOR)) {
                files.add(file);
            }
        }
        return files;
    }

    @Override
    public SnapshotFile getSnapshotFile(long id) {
        List<SnapshotFile> files = selectSnapshotFiles(" where id=?", id);
        return files.isEmpty() ? null : files.get(0);
    }

    /**
     * The rows the condition selects, with the one parameter it takes, whose VM and file still exist.
     */
    private List<SnapshotFile> selectSnapshotFiles(final String condition, final Object parameter) {
        return query(ConnectionKind.DATA, new QueryTask<List<SnapshotFile>>("error listing snapshot files", Collections.<SnapshotFile>emptyList()) {
            @Override
            public List<SnapshotFile> call(Connection con) throws Throwable {
                List<SnapshotFile> files = new ArrayList<>();
                try (PreparedStatement select = con.prepareStatement("select id, vmId, fileType, name, fileTime, path, uncompressedLength from "
                        + SNAPSHOT_FILE_TABLE + condition + " order by fileTime")) {
                    if (parameter != null) {
                        select.setObject(1, parameter);
                    }
                    try (ResultSet result = select.executeQuery()) {
                        while (result.next()) {
                            VM vm = vms.getVm(result.getLong("vmId"));
                            File file = new File(result.getString("path"));
                            if (vm != null && file.isFile()) {
                                files.add(new SnapshotFile(result.getLong("id"), result.getString("name"), SnapshotFileType.valueOf(result.getString("fileType")),
                                        vm, new Date(result.getLong("fileTime")), file, result.getLong("uncompressedLength")));
                            }
                        }
                    }
                }
                return files;
            }
        });
    }

    @Override
    public void renameSnapshotFile(final SnapshotFile file) {
        executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error renaming snapshot file") {
            @Override
            public void execute(Connection con) throws Exception {
                try (PreparedStatement update = con.prepareStatement("update " + SNAPSHOT_FILE_TABLE + " set name=? where id=?")) {
                    update.setString(1, file.getName());
                    update.setLong(2, file.getId());
                    update.executeUpdate();
                }
            }
        });
    }

    @Override
    public void removeSnapshotFile(final SnapshotFile file) {
        executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error removing snapshot file") {
            @Override
            public void execute(Connection con) throws Exception {
                try (PreparedStatement delete = con.prepareStatement("delete from " + SNAPSHOT_FILE_TABLE + " where id=?")) {
                    delete.setLong(1, file.getId());
                    delete.executeUpdate();
                }
            }
        });
    }
}
