package com.torrenex.callsite;

import com.torrenex.agent.base.util.collections.primitive.LongHashSet;
import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.util.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.jooq.lambda.fi.util.function.CheckedBiConsumer;

/**
 * A name table in the database: each distinct name of an entry kind gets a numeric id, which the
 * owner's rows store in place of the name. The table is "<name>_names".
 * <p>
 * The name garbage collector runs the vmIdFetcher of every table, which reads the owner's rows and
 * resolves the names they use; names of this table that nothing resolved are then deleted. Without
 * a fetcher the table is kept whole.
 */
public class JdbcExecutor extends DatabaseAccess {
    private final String table;
    private final ConnectionKind connectionKind;
    private final CheckedBiConsumer<Connection, VmIdConsumer> vmIdFetcher;
    /** The ids in use, while the name garbage collector runs; null otherwise. */
    private volatile LongHashSet used;

    public JdbcExecutor(Connection connection, String name, ConnectionKind connectionKind,
                        CheckedBiConsumer<Connection, VmIdConsumer> vmIdFetcher) throws SQLException {
        this.table = name + "_names";
        this.connectionKind = connectionKind;
        this.vmIdFetcher = vmIdFetcher;
        try (Statement st = connection.createStatement()) {
            SqlDialect dialect = SqlDialect.getInstance();
            dialect.createTable(st, table + " (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, kind INT NOT NULL, hash INT NOT NULL, name MEDIUMTEXT NOT NULL)");
            dialect.createIndexIfMissing(st, table + "_hash", table, "kind", "hash");
        }
        NameGarbageCollector.register(this);
    }

    public IdAllocator openIdAllocator(Connection connection) throws SQLException {
        return new IdAllocator(connection, table);
    }

    /**
     * The statement that resolveString runs.
     */
    public PreparedStatement prepareStatement(Connection connection) throws SQLException {
        return connection.prepareStatement("SELECT name FROM " + table + " WHERE id=?");
    }

    /**
     * The id of the name, added to the table when it is new.
     */
    public long findOrInsertId(String name, EntryKind entryKind, IdAllocator allocator) throws SQLException {
        return resolveId(name, allocator, entryKind.ordinal(), false);
    }

    /**
     * The id of the name, or 0 when the table does not hold it.
     */
    public long lookupId(String name, EntryKind entryKind, IdAllocator allocator) throws SQLException {
        return resolveId(name, allocator, entryKind.ordinal(), true);
    }

    /**
     * The name of the id, or null when the table does not hold it.
     */
    public String resolveString(long id, PreparedStatement statement) throws SQLException {
        markUsed(id);
        statement.setLong(1, id);
        try (ResultSet rs = statement.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Kind -1 stands for names of any use. With lookupOnly a missing name gives 0, as does no name.
     */
    protected long resolveId(String name, IdAllocator allocator, int kind, boolean lookupOnly) throws SQLException {
        if (name == null) {
            return 0;
        }
        long id = allocator.find(kind, name);
        if (id == 0 && !lookupOnly) {
            id = allocator.insert(kind, name);
        }
        markUsed(id);
        return id;
    }

    protected void markUsed(long id) {
        LongHashSet marks = used;
        if (marks != null) {
            synchronized (marks) {
                marks.accept(id);
            }
        }
    }

    void startMarking() {
        used = new LongHashSet();
    }

    /**
     * Runs the fetcher, which resolves the names the owner's rows use.
     */
    void mark() {
        if (vmIdFetcher != null) {
            executeTaskSafely(connectionKind, new UpdateTask("error reading names of " + table) {
                @Override
                public void execute(Connection connection) throws Exception {
                    try {
                        vmIdFetcher.accept(connection, new LongHashSet());
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new SQLException(t);
                    }
                }
            });
        }
    }

    /**
     * Deletes the names that were not used since startMarking.
     */
    void sweep() {
        final LongHashSet marks = used;
        if (vmIdFetcher == null || marks == null) {
            used = null;
            return;
        }
        executeTaskSafely(connectionKind, new UpdateTask("error deleting names of " + table) {
            @Override
            public void execute(Connection connection) throws Exception {
                List<Long> unused = new ArrayList<>();
                try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT id FROM " + table)) {
                    while (rs.next()) {
                        unused.add(rs.getLong(1));
                    }
                }
                used = null;
                synchronized (marks) {
                    unused.removeIf(id -> marks.contains(id.longValue()));
                }
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table + " WHERE id=?")) {
                    for (long id : unused) {
                        delete.setLong(1, id);
                        delete.addBatch();
                    }
                    delete.executeBatch();
                }
                onSwept(connection, table);
            }
        });
    }

    /**
     * Called after the unused names of the table were deleted.
     */
    protected void onSwept(Connection connection, String table) throws SQLException {
    }
}
