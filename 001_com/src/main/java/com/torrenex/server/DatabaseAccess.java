/*
 * Runs database work on connections borrowed from named c3p0 pools. A connection kind picks the
 * primary pool or a separate config pool. Update tasks can run synchronously, or on a shared
 * writer thread pool through executeAsync and executeAllAsync. Query tasks run on the caller's
 * thread and return a value. Every path closes the borrowed connection. Failures go to the task's
 * onError: update tasks log, and query tasks log and return their default value.
 */
package com.torrenex.server;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;
import com.torrenex.agent.util.NamedThreadFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseAccess {

    public static final Logger LOG = LoggerFactory.getLogger("server");

    private final PooledDataSource primarySource;
    private final PooledDataSource configSource;

    /**
     * One static pool, shared by all instances. Its thread count comes from the writerPoolSize
     * setting, 16 when the setting is absent or not a number.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(
            Settings.getInt("writerPoolSize", 16),
            new NamedThreadFactory("writer", false, 5));

    public DatabaseAccess() {
        primarySource = C3P0Registry.pooledDataSourceByName("torrenex");
        configSource = findConfigSource();
    }

    /**
     * Without a separate "torrenexConfig" pool, CONFIG connections come from the primary pool.
     */
    private PooledDataSource findConfigSource() {
        // Both pools are looked up in C3P0Registry by name once, when the object is built.
        PooledDataSource source = C3P0Registry.pooledDataSourceByName("torrenexConfig");
        if (source == null) {
            return primarySource;
        }
        return source;
    }

    /**
     * CONFIG uses the config pool; every other kind uses the primary pool.
     */
    protected Connection openConnection(ConnectionKind kind) throws SQLException {
        if (kind == ConnectionKind.CONFIG) {
            return configSource.getConnection();
        }
        return primarySource.getConnection();
    }

    /**
     * The task runs later on a writer thread. Any failure goes to task.onError, not to the caller.
     */
    protected void executeAsync(final ConnectionKind kind, final UpdateTask task) {
        submit(new Runnable() {
            public void run() {
                executeTaskSafely(kind, task);
            }
        });
    }

    /**
     * All tasks run one after another on the same writer thread, each with its own connection. A
     * failing task is reported through its onError and the remaining tasks still run.
     */
    protected void executeAllAsync(final ConnectionKind kind, final List<UpdateTask> tasks) {
        submit(new Runnable() {
            public void run() {
                for (UpdateTask task : tasks) {
                    executeTaskSafely(kind, task);
                }
            }
        });
    }

    /**
     * Task exceptions propagate to the caller. The finally block still returns the connection to
     * the pool, and a failure while closing is only logged, so it never replaces the task's
     * exception.
     */
    protected void executeTask(ConnectionKind kind, UpdateTask task) throws Exception {
        Connection connection = null;
        try {
            connection = openConnection(kind);
            task.execute(connection);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable e) {
                    LOG.error("could not close pooled connection.", e);
                }
            }
        }
    }

    /**
     * Catches every Throwable, including Errors, and hands it to the task.
     */
    protected void executeTaskSafely(ConnectionKind kind, UpdateTask task) {
        try {
            executeTask(kind, task);
        } catch (Throwable e) {
            task.onError(e);
        }
    }

    /**
     * Failures while opening the connection or running the call both go to task.onError, whose
     * return value becomes the result. With the default onError, that is defaultValue, which is
     * null unless set.
     */
    protected <T> T query(ConnectionKind kind, QueryTask<T> task) {
        Connection connection = null;
        try {
            connection = openConnection(kind);
            return task.call(connection);
        } catch (Throwable e) {
            return task.onError(e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable e) {
                    LOG.error("could not close pooled connection.", e);
                }
            }
        }
    }

    /**
     * The returned Future is dropped. Errors surface only through what the runnable itself
     * catches, as executeTaskSafely does.
     */
    public static void submit(Runnable runnable) {
        executor.submit(runnable);
    }

    public static enum ConnectionKind {
        DATA, CONFIG;
    }

    public static abstract class UpdateTask {

        private String message;

        public abstract void execute(Connection ds) throws Exception;

        protected UpdateTask(String message) {
            this.message = message;
        }

        protected UpdateTask() {
        }

        /**
         * Logs the task's message, or a generic text when none was given.
         */
        public void onError(Throwable t) {
            LOG.error(message != null ? message : "database error", t);
        }
    }

    public static abstract class QueryTask<V> {

        private String message;
        /**
         * Result of the default onError. It is left null by the constructors that take no default.
         */
        protected V defaultValue;

        public abstract V call(Connection ds) throws Throwable;

        protected QueryTask(String message) {
            this.message = message;
        }

        protected QueryTask(String message, V defaultValue) {
            this.message = message;
            this.defaultValue = defaultValue;
        }

        protected QueryTask() {
        }

        public V onError(Throwable t) {
            LOG.error(message != null ? message : "database error", t);
            return defaultValue;
        }
    }
}
