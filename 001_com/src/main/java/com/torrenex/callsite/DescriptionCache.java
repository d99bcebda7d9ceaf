package com.torrenex.callsite;

import com.torrenex.agent.base.util.collections.primitive.VmIdConsumer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

import org.jooq.lambda.fi.util.function.CheckedBiConsumer;

/**
 * A name table that keeps the ids it has handed out in memory and caps the number of distinct
 * names per entry kind: once a kind holds its cap, a new name gets no row but the id CAPPED.
 */
public class DescriptionCache extends JdbcExecutor {
    public static final long CAPPED = -1;

    private final ToIntFunction<EntryKind> caps;
    private final Map<EntryKind, Map<String, Long>> ids = new EnumMap<>(EntryKind.class);
    private final Map<EntryKind, Integer> counts = new EnumMap<>(EntryKind.class);

    public DescriptionCache(Connection connection, String name, ConnectionKind connectionKind,
                            CheckedBiConsumer<Connection, VmIdConsumer> vmIdFetcher, ToIntFunction<EntryKind> caps) throws SQLException {
        super(connection, name, connectionKind, vmIdFetcher);
        this.caps = caps;
        for (EntryKind kind : EntryKind.values()) {
            ids.put(kind, new ConcurrentHashMap<>());
        }
        countNames(connection, name + "_names");
    }

    private void countNames(Connection connection, String table) throws SQLException {
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT kind, COUNT(*) FROM " + table + " GROUP BY kind")) {
            while (rs.next()) {
                counts.put(EntryKind.values()[rs.getInt(1)], rs.getInt(2));
            }
        }
    }

    public boolean isCapped(long id) {
        return id == CAPPED;
    }

    @Override
    protected long resolveId(String name, IdAllocator allocator, int kind, boolean lookupOnly) throws SQLException {
        EntryKind entryKind = EntryKind.values()[kind];
        Map<String, Long> known = ids.get(entryKind);
        if (name == null) {
            return super.resolveId(name, allocator, kind, lookupOnly);
        }
        Long id = known.get(name);
        if (id != null) {
            markUsed(id);
            return id;
        }
        synchronized (counts) {
            long found = super.resolveId(name, allocator, kind, true);
            if (found == 0 && !lookupOnly) {
                int count = counts.getOrDefault(entryKind, 0);
                if (count >= caps.applyAsInt(entryKind)) {
                    return CAPPED;
                }
                found = super.resolveId(name, allocator, kind, false);
                counts.put(entryKind, count + 1);
            }
            if (found != 0) {
                known.put(name, found);
            }
            return found;
        }
    }

    @Override
    protected void onSwept(Connection connection, String table) throws SQLException {
        synchronized (counts) {
            for (Map<String, Long> known : ids.values()) {
                known.clear();
            }
            counts.clear();
            countNames(connection, table);
        }
    }
}
