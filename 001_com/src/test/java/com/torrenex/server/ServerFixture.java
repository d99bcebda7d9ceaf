package com.torrenex.server;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.torrenex.sampling.Sampler;
import com.torrenex.util.SqlDialect;
import com.welneria.framework.lifecycle.Lifecycle;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server's services as {@link TorrenexServer#start()} joins them (the pools of c3p0-config.xml on
 * a builtin database in a folder, the dialect, the injector, the services' postConstruct), without
 * its listeners.
 */
public final class ServerFixture implements AutoCloseable {

    final Injector injector;
    private final ComboPooledDataSource data = new ComboPooledDataSource("torrenex");
    private final ComboPooledDataSource config = new ComboPooledDataSource("torrenexConfig");

    public ServerFixture(Path directory) throws Exception {
        for (ComboPooledDataSource pool : new ComboPooledDataSource[] {data, config}) {
            pool.setJdbcUrl(pool.getJdbcUrl().replaceFirst("^jdbc:h2:[^;]*[/\\\\]", Matcher.quoteReplacement("jdbc:h2:" + directory + "/")));
        }
        try (Connection connection = data.getConnection()) {
            SqlDialect.selectDialect(connection.getMetaData().getDatabaseProductName());
        }
        injector = Guice.createInjector(new ServerModule(new TorrenexServer()));
        for (Class<? extends Lifecycle> type : TorrenexServer.SERVICES) {
            injector.getInstance(type).postConstruct();
        }
    }

    public <T> T get(Class<T> type) {
        return injector.getInstance(type);
    }

    /** Waits for the writes the stores make in the background. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    @Override
    public void close() {
        get(Sampler.class).stop();
        TorrenexServer.close(data);
        TorrenexServer.close(config);
    }
}
