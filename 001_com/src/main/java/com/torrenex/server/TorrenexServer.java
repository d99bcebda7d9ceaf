package com.torrenex.server;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.torrenex.web.servlet.WebServer;
import com.torrenex.agent.util.LogWriter;
import com.torrenex.agent.util.NamedThreadFactory;
import com.torrenex.alert.AlertStore;
import com.torrenex.auth.ConnectionRegistry;
import com.torrenex.auth.ExportableServer;
import com.torrenex.auth.ServerLifecycle;
import com.torrenex.callsite.CallSiteCache;
import com.torrenex.callsite.NameGarbageCollector;
import com.torrenex.connection.ConnectionPool;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.diagnostics.InternalProfiler;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.heap.service.InboxStoreImpl;
import com.torrenex.heap.service.SnapshotStore;
import com.torrenex.license.LicenseManager;
import com.torrenex.remote.api.RemoteServer;
import com.torrenex.sampling.NameDictionaryProvider;
import com.torrenex.sampling.SampleStore;
import com.torrenex.server.cache.refresh.MetricsRefresher;
import com.torrenex.sampling.Sampler;
import com.torrenex.telemetry.DataLoader;
import com.torrenex.telemetry.Granularity;
import com.torrenex.threshold.ThresholdViolations;
import com.torrenex.util.SqlDialect;
import com.welneria.framework.lifecycle.Lifecycle;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.rmi.NoSuchObjectException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.log4j.PropertyConfigurator;

/**
 * Starts the server: settings, database pools and dialect, the injector, the services' tables and
 * threads, the agent listener and the RMI front door. Ctrl+C or a kill runs {@link #shutdown()}.
 */
public class TorrenexServer implements ServerLifecycle {

    private static final List<String> POOL_NAMES = Arrays.asList("torrenex", "torrenexConfig");
    /** The services started in this order: tables first; the sampler's thread starts last. */
    static final List<Class<? extends Lifecycle>> SERVICES = Arrays.asList(LicenseManager.class, AlertStore.class,
            ThresholdViolations.class, DataLoader.class, NameDictionaryProvider.class, InboxStoreImpl.class, AgentContext.class,
            SnapshotStore.class, SampleStore.class, CallSiteCache.class, ConnectionRegistry.class, Sampler.class);

    private final List<ComboPooledDataSource> pools = new ArrayList<>();
    private final ScheduledExecutorService licenseTimer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("license", true, 5));
    private final ScheduledExecutorService telemetryTimer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("telemetry", true, 5));
    private final ScheduledExecutorService diagnosticsTimer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("diagnostics", true, 5));
    private Injector injector;
    private WebServer webServer;
    private volatile boolean shuttingDown;

    public static void main(String[] args) throws Exception {
        TorrenexServer server = new TorrenexServer();
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown, "shutdown"));
        server.start();
        System.out.println("Server started: agents on port " + server.getAgentPort() + ", RMI on port "
                + Settings.getInt("remoteServerPort", 1099) + ", web UI on http://localhost:" + server.webServer.getPort()
                + "/, data in " + Settings.getDataDirectory() + ". Ctrl+C stops it.");
        // Keeps the JVM (and a Maven exec:java run) alive until it is stopped.
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        // The data directory sets the "dataDirectory" system property that the log4j config uses.
        URL log4jConfig = Settings.getLog4jConfigUrl();
        if (new File(log4jConfig.getFile()).isFile()) {
            PropertyConfigurator.configure(log4jConfig);
        }
        registerPools();
        try (Connection connection = pools.get(0).getConnection()) {
            SqlDialect.selectDialect(connection.getMetaData().getDatabaseProductName());
        }

        injector = Guice.createInjector(new ServerModule(this));
        for (Class<? extends Lifecycle> type : SERVICES) {
            injector.getInstance(type).postConstruct();
        }
        // The telemetry caches start from the last day's stored data.
        injector.getInstance(MetricsRefresher.class).refresh();
        final LicenseManager licenseManager = injector.getInstance(LicenseManager.class);
        licenseTimer.scheduleWithFixedDelay(() -> {
            try {
                licenseManager.checkExpiry();
            } catch (RuntimeException e) {
                DatabaseAccess.LOG.error("license check", e);
            }
        }, 1, 1, TimeUnit.HOURS);
        // Self-profiling command files in the data directory; the name tables lose the names that
        // data retention left unused once a day.
        final File dataDirectory = Settings.getDataDirectory();
        // The agent code that the self-profiling runs writes its log beside the server's.
        File agentLog = new File(new File(dataDirectory, "log"), "agent.log");
        agentLog.getParentFile().mkdirs();
        LogWriter.setLogFile(agentLog);
        diagnosticsTimer.scheduleWithFixedDelay(() -> {
            try {
                InternalProfiler.checkCommands(dataDirectory, dataDirectory.listFiles());
            } catch (RuntimeException e) {
                DatabaseAccess.LOG.error("self-profiling commands", e);
            }
        }, 10, 10, TimeUnit.SECONDS);
        diagnosticsTimer.scheduleWithFixedDelay(() -> {
            try {
                NameGarbageCollector.run(false);
            } catch (RuntimeException e) {
                DatabaseAccess.LOG.error("name cleanup", e);
            }
        }, 1, 1, TimeUnit.DAYS);
        // The connected VMs' telemetry, a step of the finest granularity from each of its boundaries.
        final AgentContext agentContext = injector.getInstance(AgentContext.class);
        long step = Granularity.TEN_SECONDS.getStepMillis();
        telemetryTimer.scheduleAtFixedRate(() -> {
            try {
                agentContext.pollTelemetry();
            } catch (RuntimeException e) {
                DatabaseAccess.LOG.error("telemetry", e);
            }
        }, step - System.currentTimeMillis() % step, step, TimeUnit.MILLISECONDS);
        // The transactions of each recording interval as it ends; the caches of VMs gone too long are dropped.
        long interval = TransactionDataInterval.getRecordingInterval().getMillis();
        telemetryTimer.scheduleAtFixedRate(() -> {
            try {
                agentContext.pollTransactions();
                agentContext.refresh();
            } catch (RuntimeException e) {
                DatabaseAccess.LOG.error("transactions", e);
            }
        }, interval - System.currentTimeMillis() % interval, interval, TimeUnit.MILLISECONDS);

        injector.getInstance(ConnectionPool.class).listen(Settings.getInt("agentPort", 8847));
        injector.getInstance(ExportableServer.class).publish();
        // The web UI finds the server through the RMI registry published above.
        webServer = new WebServer(Settings.getInt("webPort", 8080), "localhost:" + Settings.getInt("remoteServerPort", 1099));
        webServer.start();
        DatabaseAccess.LOG.info("server started, agent port " + getAgentPort());
    }

    /**
     * The pools "torrenex" (data) and "torrenexConfig" from c3p0-config.xml (the installation's, else
     * the one on the class path). The builtin database lives in the data directory's db folder.
     */
    private void registerPools() {
        File c3p0Config = Settings.getC3p0ConfigFile();
        if (c3p0Config.isFile() && System.getProperty("com.mchange.v2.c3p0.cfg.xml") == null) {
            System.setProperty("com.mchange.v2.c3p0.cfg.xml", c3p0Config.getAbsolutePath());
        }
        for (String name : POOL_NAMES) {
            ComboPooledDataSource pool = new ComboPooledDataSource(name);
            if (Settings.isBuiltinDb()) {
                String dbDirectory = Settings.getDbDirectory().getAbsolutePath() + File.separator;
                pool.setJdbcUrl(pool.getJdbcUrl().replaceFirst("^jdbc:h2:[^;]*[/\\\\]", Matcher.quoteReplacement("jdbc:h2:" + dbDirectory)));
            }
            pools.add(pool);
        }
    }

    public int getAgentPort() {
        return injector.getInstance(ConnectionPool.class).getPort();
    }

    @Override
    public synchronized void shutdown() {
        if (shuttingDown) {
            return;
        }
        shuttingDown = true;
        licenseTimer.shutdownNow();
        telemetryTimer.shutdownNow();
        diagnosticsTimer.shutdownNow();
        if (webServer != null) {
            try {
                webServer.stop();
            } catch (Exception e) {
                DatabaseAccess.LOG.warn("web server: " + e.getMessage());
            }
        }
        if (injector != null) {
            injector.getInstance(Sampler.class).stop();
            try {
                injector.getInstance(ConnectionPool.class).close();
                UnicastRemoteObject.unexportObject(injector.getInstance(ExportableServer.class), true);
            } catch (NoSuchObjectException e) {
                // not published
            } catch (IOException e) {
                DatabaseAccess.LOG.warn("agent listener: " + e.getMessage());
            }
        }
        for (ComboPooledDataSource pool : pools) {
            close(pool);
        }
    }

    /**
     * Closes a pool. c3p0 closes its connections in the background, which the JVM's exit cuts short,
     * so the builtin database is then shut down: it writes all that was saved and closes its files.
     */
    static void close(ComboPooledDataSource pool) {
        pool.close();
        if (Settings.isBuiltinDb()) {
            try (Connection connection = DriverManager.getConnection(pool.getJdbcUrl(), pool.getUser(), pool.getPassword());
                    Statement statement = connection.createStatement()) {
                statement.execute("SHUTDOWN");
            } catch (SQLException e) {
                DatabaseAccess.LOG.warn("database: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean isShuttingDown() {
        return shuttingDown;
    }

    @Override
    public RemoteServer getServer() {
        return injector.getInstance(RemoteServer.class);
    }
}
