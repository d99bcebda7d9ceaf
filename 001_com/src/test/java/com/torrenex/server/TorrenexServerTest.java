package com.torrenex.server;

import com.torrenex.core.util.PasswordUtil;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.RemoteServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;

import javax.security.auth.login.FailedLoginException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TorrenexServerTest {

    @TempDir
    static Path dataDirectory;
    private static TorrenexServer server;
    private static int rmiPort;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            rmiPort = free.getLocalPort();
        }
        System.setProperty("torrenex.dataDirectory", dataDirectory.toString());
        System.setProperty("torrenex.remoteServerPort", String.valueOf(rmiPort));
        System.setProperty("torrenex.agentPort", "0");
        System.setProperty("torrenex.webPort", "0");
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        server = new TorrenexServer();
        server.start();
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    @Test
    void firstRunSetupThenLoginOverRmi() throws Exception {
        assertEquals(dataDirectory.toFile().getCanonicalFile(), Settings.getDataDirectory());
        assertTrue(new File(Settings.getDbDirectory(), "torrenex.mv.db").isFile());
        new Socket("127.0.0.1", server.getAgentPort()).close();

        RemoteServer remote = (RemoteServer) LocateRegistry.getRegistry("127.0.0.1", rmiPort).lookup("server");
        assertTrue(remote.hasNoUsers());
        remote.initialSetup("admin", "Admin", "admin@localhost", PasswordUtil.hash("secret"),
                Collections.emptyList(), null, new GroupConfig());
        assertFalse(remote.hasNoUsers());

        AgentService session = remote.login("admin", "secret", false);
        assertEquals("admin", session.getCurrentUser().getLoginName());
        assertThrows(FailedLoginException.class, () -> remote.login("admin", "wrong", false));
    }
}
