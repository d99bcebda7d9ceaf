package com.torrenex.server;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;
import com.torrenex.auth.ConnectionRegistry;
import com.torrenex.auth.DemoRestrictedUserService;
import com.torrenex.auth.ExportableServer;
import com.torrenex.auth.RmiServer;
import com.torrenex.auth.ServerLifecycle;
import com.torrenex.auth.UserServiceImpl;
import com.torrenex.b.inbox.InboxNotifier;
import com.torrenex.connection.ConnectionPool;
import com.torrenex.demo.telemetry.DemoServer;
import com.torrenex.demo.telemetry.UserSessionFactory;
import com.torrenex.heap.service.HeapModule;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.LogServer;
import com.torrenex.remote.api.RemoteServer;
import com.torrenex.remote.api.ServerRegistry;
import com.torrenex.remote.api.SessionFactory;

import java.io.File;

/**
 * The server's bindings: the core services (HeapModule), the settings the classes read by name, the
 * session factories and the RMI front door.
 */
public class ServerModule extends AbstractModule {

    private final ServerLifecycle lifecycle;

    public ServerModule(ServerLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    protected void configure() {
        install(new HeapModule());

        bindConstant().annotatedWith(Names.named("remoteServerPort")).to(Settings.getInt("remoteServerPort", 1099));
        bindConstant().annotatedWith(Names.named("demo")).to(Settings.isDemo());
        bindConstant().annotatedWith(Names.named("vmUseSsl")).to(Settings.getBoolean("vmUseSsl", false));
        bindConstant().annotatedWith(Names.named("integrationTest")).to(Settings.isIntegrationTest());
        bind(File.class).annotatedWith(Names.named("agentDirectory")).toInstance(new File(Settings.getDistDir(), "agent"));

        // A login gets the full session; with -Dtorrenex.demo its changing operations are refused.
        install(new FactoryModuleBuilder()
                .implement(AgentService.class, Settings.isDemo() ? DemoRestrictedUserService.class : UserServiceImpl.class)
                .build(SessionFactory.class));
        install(new FactoryModuleBuilder().implement(AgentService.class, DemoServer.class).build(UserSessionFactory.class));

        bind(ServerRegistry.class).to(ConnectionRegistry.class);
        bind(InboxNotifier.class).to(ConnectionRegistry.class);
        bind(RemoteServer.class).to(RmiServer.class);
        bind(LogServer.class).to(RmiServer.class);
        bind(ExportableServer.class).to(RmiServer.class);
        bind(ServerLifecycle.class).toInstance(lifecycle);
        bind(ConnectionPool.class).in(Singleton.class);
    }
}
