package com.torrenex.telemetry;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welneria.framework.lifecycle.Lifecycle;
import com.torrenex.cache.AbstractTelemetryCache;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.diagnostics.DataRetention;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.util.SqlDialect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stored telemetry values, one table per granularity. A row holds the values of one VM (or
 * group) for one step, starting at its time, in the order of a registered set of identifiers.
 * Rows are written from the telemetry caches when a step ends. A table keeps as many days as its
 * granularity's slot count covers.
 */
@Singleton
public class DataLoader extends DatabaseAccess implements Lifecycle {
    private static final String SET_TABLE = "telemetry_set";

    /**
     * Receives the rows of one VM, in the order of their times.
     */
    public interface Listener {
        /**
         * The step length of the rows in milliseconds.
         */
        void onStart(long interval);

        /**
         * The identifiers of the values that follow.
         */
        void onIdentifiers(List<TelemetryIdentifier> identifiers);

        void onValues(long time, long[] values);

        void onEnd();
    }

    /**
     * Receives rows of several VMs.
     */
    public interface RowConsumer {
        void accept(long vmId, long time, List<TelemetryIdentifier> identifiers, long[] values);
    }

    @Inject
    private AgentContext agentContext;

    private final Map<List<TelemetryIdentifier>, Integer> setIds = new ConcurrentHashMap<>();
    private final Map<Integer, List<TelemetryIdentifier>> sets = new ConcurrentHashMap<>();

    static String tableName(Granularity granularity) {
        return "telemetry_" + granularity.name().toLowerCase();
    }

    @Override
    public void postConstruct() {
        executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error creating telemetry tables") {
            @Override
            public void execute(Connection con) throws Exception {
                try (Statement statement = con.createStatement()) {
                    SqlDialect dialect = SqlDialect.getInstance();
                    dialect.createTable(statement, SET_TABLE + " (id INT AUTO_INCREMENT PRIMARY KEY, content MEDIUMTEXT NOT NULL)");
                    for (Granularity granularity : Granularity.values()) {
                        String table = tableName(granularity);
                        dialect.createTable(statement, table + " (vmId BIGINT NOT NULL, time BIGINT NOT NULL, setId INT NOT NULL, content LONGBLOB)");
                        dialect.createIndexIfMissing(statement, table + "_query", table, "vmId", "time");
                        dialect.createIndexIfMissing(statement, table + "_time", table, "time");
                        int days = (int) Math.max(1, (granularity.getSlotCount() * granularity.getStepMillis() + DAY - 1) / DAY);
                        DataRetention.register(table, "time", new DataRetention.RetentionProvider() {
                            @Override
                            public int getRetentionDays() {
                                return days;
                            }
                        });
                    }
                    try (ResultSet rs = statement.executeQuery("SELECT id, content FROM " + SET_TABLE)) {
                        while (rs.next()) {
                            remember(rs.getInt(1), parseSet(rs.getString(2)));
                        }
                    }
                }
            }
        });
    }

    private static final long DAY = 24L * 60 * 60 * 1000;

    private void remember(int id, List<TelemetryIdentifier> identifiers) {
        setIds.put(identifiers, id);
        sets.put(id, identifiers);
    }

    private static List<TelemetryIdentifier> parseSet(String content) {
        List<TelemetryIdentifier> identifiers = new ArrayList<>();
        for (String line : content.split("\n")) {
            if (!line.isEmpty()) {
                int tab = line.indexOf('\t');
                identifiers.add(new TelemetryIdentifier(line.substring(0, tab), line.substring(tab + 1)));
            }
        }
        return Collections.unmodifiableList(identifiers);
    }

    private int registerSet(Connection con, List<TelemetryIdentifier> identifiers) throws SQLException {
        List<TelemetryIdentifier> key = Collections.unmodifiableList(new ArrayList<>(identifiers));
        Integer id = setIds.get(key);
        if (id != null) {
            return id;
        }
        StringBuilder content = new StringBuilder();
        for (TelemetryIdentifier identifier : key) {
            content.append(identifier.getMainId()).append('\t').append(identifier.getSubId() == null ? "" : identifier.getSubId()).append('\n');
        }
        try (PreparedStatement insert = con.prepareStatement("INSERT INTO " + SET_TABLE + " (content) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
            insert.setString(1, content.toString());
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                keys.next();
                id = keys.getInt(1);
            }
        }
        remember(id, key);
        return id;
    }

    private static byte[] encode(long[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(values.length * 8);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (long value : values) {
                out.writeLong(value);
            }
        }
        return bytes.toByteArray();
    }

    private static long[] decode(byte[] content) throws IOException {
        long[] values = new long[content.length / 8];
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(content))) {
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readLong();
            }
        }
        return values;
    }

    private static void insert(Connection con, Granularity granularity, long vmId, long time, int setId, long[] values) throws SQLException, IOException {
        try (PreparedStatement insert = con.prepareStatement("INSERT INTO " + tableName(granularity) + " (vmId, time, setId, content) VALUES (?, ?, ?, ?)")) {
            insert.setLong(1, vmId);
            insert.setLong(2, time);
            insert.setInt(3, setId);
            insert.setBytes(4, encode(values));
            insert.executeUpdate();
        }
    }

    /**
     * Stores the values of the finest granularity for the step that ends at the time, as the
     * telemetry caches hold them.
     */
    public UpdateTask changeAt(long time) {
        return changeBetween(Granularity.values()[0], null, time);
    }

    /**
     * Stores the values of the granularity for its step that ends at the time. The caches'
     * rolling sums hold the finer steps of that time (see Granularity.getSlotCount), so each
     * value is the average of the telemetry's own steps within it; the rows of the parent
     * granularity, which lack the telemetries of coarser own steps, are not read.
     */
    public UpdateTask changeBetween(Granularity granularity, Granularity parentGranularity, long time) {
        return new UpdateTask("error storing telemetry") {
            @Override
            public void execute(Connection con) throws Exception {
                long start = time - granularity.getStepMillis();
                agentContext.getCaches().sendSparkLines(new AbstractTelemetryCache.SparkLineWriter() {
                    @Override
                    public Integer register(List<TelemetryIdentifier> groups) {
                        try {
                            return registerSet(con, groups);
                        } catch (SQLException e) {
                            LOG.error("could not register telemetry identifiers", e);
                            return null;
                        }
                    }

                    @Override
                    public void write(Integer regId, VM vm, long[] data) {
                        try {
                            insert(con, granularity, vm.getId(), start, regId, data);
                        } catch (SQLException | IOException e) {
                            LOG.error("could not store telemetry of " + vm.getVerbose(), e);
                        }
                    }
                }, granularity);
            }
        };
    }

    /**
     * Reads the rows in [from, to) of one VM, or of all VMs when vm is null, ordered by VM and time.
     */
    public void readRows(Granularity granularity, VM vm, long from, long to, RowConsumer consumer) {
        executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error reading telemetry") {
            @Override
            public void execute(Connection con) throws Exception {
                try (PreparedStatement select = con.prepareStatement("SELECT vmId, time, setId, content FROM " + tableName(granularity)
                        + " WHERE time>=? AND time<?" + (vm == null ? "" : " AND vmId=?") + " ORDER BY vmId, time")) {
                    select.setLong(1, from);
                    select.setLong(2, to);
                    if (vm != null) {
                        select.setLong(3, vm.getId());
                    }
                    try (ResultSet rs = select.executeQuery()) {
                        while (rs.next()) {
                            List<TelemetryIdentifier> identifiers = sets.get(rs.getInt(3));
                            if (identifiers != null) {
                                consumer.accept(rs.getLong(1), rs.getLong(2), identifiers, decode(rs.getBytes(4)));
                            }
                        }
                    }
                }
            }
        });
    }

    public void load(Granularity granularity, VM vm, long from, long to, Listener listener) {
        listener.onStart(granularity.getStepMillis());
        List<?>[] last = new List<?>[1];
        readRows(granularity, vm, from, to, (vmId, time, identifiers, values) -> {
            if (identifiers != last[0]) {
                last[0] = identifiers;
                listener.onIdentifiers(identifiers);
            }
            listener.onValues(time, values);
        });
        listener.onEnd();
    }

    /**
     * Whether values of the VM are stored at or before the time.
     */
    public boolean hasData(Granularity granularity, VM vm, long time) {
        Boolean found = query(ConnectionKind.DATA, new QueryTask<Boolean>("error reading telemetry", false) {
            @Override
            public Boolean call(Connection con) throws Exception {
                try (PreparedStatement select = con.prepareStatement("SELECT MIN(time) FROM " + tableName(granularity) + " WHERE vmId=? AND time<=?")) {
                    select.setLong(1, vm.getId());
                    select.setLong(2, time);
                    try (ResultSet rs = select.executeQuery()) {
                        rs.next();
                        rs.getLong(1);
                        return !rs.wasNull();
                    }
                }
            }
        });
        return Boolean.TRUE.equals(found);
    }
}
