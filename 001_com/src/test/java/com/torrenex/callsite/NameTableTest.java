package com.torrenex.callsite;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.torrenex.server.DatabaseAccess.ConnectionKind;
import com.torrenex.util.SqlDialect;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NameTableTest {

    private static ComboPooledDataSource pool;

    @BeforeAll
    static void openPool() {
        pool = new ComboPooledDataSource("torrenex");
        pool.setJdbcUrl("jdbc:h2:mem:names;DB_CLOSE_DELAY=-1");
        SqlDialect.selectDialect("H2");
    }

    @AfterAll
    static void closePool() {
        pool.close();
    }

    @Test
    void namesGetIdsAndUnusedNamesAreCollected() throws Exception {
        BatchCounter[] table = new BatchCounter[1];
        long[] kept = new long[1];
        try (Connection con = pool.getConnection()) {
            // the owner's rows use one name, which the fetcher resolves
            table[0] = new BatchCounter(con, "test", ConnectionKind.DATA, (c, vms) -> {
                try (PreparedStatement ps = table[0].prepareStatement(c)) {
                    table[0].resolveString(kept[0], ps);
                }
            });
            long unused;
            try (IdAllocator allocator = table[0].openIdAllocator(con)) {
                kept[0] = table[0].findOrInsertId("java.lang.String", EntryKind.PAYLOAD, allocator);
                assertEquals(kept[0], table[0].findOrInsertIdAsInt("java.lang.String", allocator));
                unused = table[0].findOrInsertId("java.util.List", EntryKind.PAYLOAD, allocator);
            }
            NameGarbageCollector.run(true);
            try (PreparedStatement ps = table[0].prepareStatement(con)) {
                assertEquals("java.lang.String", table[0].resolveString(kept[0], ps));
                assertNull(table[0].resolveString(unused, ps));
            }
        }
    }

    @Test
    void newNamesBeyondTheCapAreCapped() throws Exception {
        try (Connection con = pool.getConnection()) {
            DescriptionCache cache = new DescriptionCache(con, "capped", ConnectionKind.DATA, null, kind -> 1);
            try (IdAllocator allocator = cache.openIdAllocator(con)) {
                long first = cache.findOrInsertId("GET /a", EntryKind.TRANSACTION, allocator);
                assertEquals(first, cache.findOrInsertId("GET /a", EntryKind.TRANSACTION, allocator));
                assertTrue(cache.isCapped(cache.findOrInsertId("GET /b", EntryKind.TRANSACTION, allocator)));
                assertEquals(0, cache.lookupId("GET /b", EntryKind.TRANSACTION, allocator));
                assertTrue(!cache.isCapped(cache.findOrInsertId("x", EntryKind.PAYLOAD, allocator)));
            }
        }
    }
}
