package com.torrenex.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrenex.core.util.PasswordUtil;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.remote.api.AgentService;
import com.torrenex.remote.api.RemoteServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    private static int webPort;
    private String csrfToken;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket free = new ServerSocket(0); ServerSocket freeWeb = new ServerSocket(0)) {
            rmiPort = free.getLocalPort();
            webPort = freeWeb.getLocalPort();
        }
        System.setProperty("torrenex.dataDirectory", dataDirectory.toString());
        System.setProperty("torrenex.remoteServerPort", String.valueOf(rmiPort));
        System.setProperty("torrenex.agentPort", "0");
        System.setProperty("torrenex.webPort", String.valueOf(webPort));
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
        // the web UI opens the installer on a new server
        String installer = openUi().toString();
        assertTrue(installer.contains("torrenex - Setup") && !installer.contains("Internal Error"), installer);
        remote.initialSetup("admin", "Admin", "admin@localhost", PasswordUtil.hash("secret"),
                Collections.emptyList(), null, new GroupConfig());
        assertFalse(remote.hasNoUsers());
        // then the login panel, which the main window's tab sheet loads on the browser's call back
        JsonObject state = openUi();
        String loadTab = state.getAsJsonObject("2").getAsJsonArray("names").toString().replaceAll(".*\"(torrenexLoadTab\\d+)\".*", "$1");
        String login = post("UIDL/?v-uiId=0", "{\"csrfToken\":\"" + csrfToken + "\",\"rpc\":[[\"2\",\"com.vaadin.ui.JavaScript$JavaScriptCallbackRpc\",\"call\",[\""
                + loadTab + "\",[]]]],\"syncId\":0,\"clientId\":0}", "application/json");
        assertTrue(login.contains("Welcome to Torrenex") && login.contains("\"caption\":\"Username\""), login);

        AgentService session = remote.login("admin", "secret", false);
        assertEquals("admin", session.getCurrentUser().getLoginName());
        assertThrows(FailedLoginException.class, () -> remote.login("admin", "wrong", false));
    }

    /** Does what a browser does with the bootstrap page: asks for the UI; returns its component states. */
    private JsonObject openUi() throws Exception {
        CookieHandler.setDefault(new CookieManager());
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/").openConnection();
        Matcher appId = Pattern.compile("ROOT-\\d+").matcher(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(appId.find());
        JsonObject init = JsonParser.parseString(post("?v-r=init", "v-browserDetails=1&theme=torrenex&v-appId=" + appId.group()
                + "&v-sh=1080&v-sw=1920&v-cw=1900&v-ch=1000&v-curdate=0&v-tzo=0&v-dstd=0&v-rtzo=0&v-dston=false&v-vw=1900&v-vh=1000"
                + "&v-loc=http%3A%2F%2F127.0.0.1%3A" + webPort + "%2F&v-wn=" + appId.group() + "-0.1", "application/x-www-form-urlencoded")).getAsJsonObject();
        JsonObject uidl = JsonParser.parseString(init.get("uidl").getAsString()).getAsJsonObject();
        csrfToken = uidl.get("Vaadin-Security-Key").getAsString();
        return uidl.getAsJsonObject("state");
    }

    private String post(String path, String body, String type) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
