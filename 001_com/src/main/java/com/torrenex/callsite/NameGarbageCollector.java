package com.torrenex.callsite;

import com.torrenex.server.DatabaseAccess;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Deletes the names of the name tables that no stored row refers to any more. The names every
 * table's fetcher resolves are marked first, then each table deletes its unmarked names.
 */
public class NameGarbageCollector {
    private static final List<JdbcExecutor> tables = new CopyOnWriteArrayList<>();

    private NameGarbageCollector() {
    }

    static void register(JdbcExecutor table) {
        tables.add(table);
    }

    /**
     * With now set the collection runs in the calling thread, otherwise on the database writer
     * pool.
     */
    public static void run(boolean now) {
        if (now) {
            collect();
        } else {
            DatabaseAccess.submit(NameGarbageCollector::collect);
        }
    }

    private static synchronized void collect() {
        for (JdbcExecutor table : tables) {
            table.startMarking();
        }
        for (JdbcExecutor table : tables) {
            table.mark();
        }
        for (JdbcExecutor table : tables) {
            table.sweep();
        }
    }
}
