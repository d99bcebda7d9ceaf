package com.torrenex.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrenex.core.util.PasswordUtil;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.diagnostics.InternalProfiler;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserType;
import com.torrenex.util.BeanChangeSet;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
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
    private static final String MOUSE = "{\"button\":\"LEFT\",\"clientX\":0,\"clientY\":0,\"altKey\":false,\"ctrlKey\":false,\"metaKey\":false,\"shiftKey\":false,\"type\":8,\"relativeX\":0,\"relativeY\":0}";
    private String csrfToken;
    private int syncId;
    private int clientId;
    private final Map<String, String> typeNames = new HashMap<>();
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, JsonObject> states = new HashMap<>();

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
    void firstRunSetupThenLoginAndNavigation() throws Exception {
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
        openUi();
        String login = loadTab();
        assertTrue(login.contains("Welcome to Torrenex") && login.contains("\"caption\":\"Username\""), login);
        // the login form: a wrong password shows the panel's error, the right one the data views' dashboard
        assertTrue(logIn("admin", "wrong").contains("Login Failed: The combination of user and password is incorrect."));
        logIn("admin", "secret");
        assertTrue(loadTab().contains("\"dashboard\""));
        assertTrue(types.containsValue("com.torrenex.web.views.TelemetryNavigator"));
        // a click on a sparkline of the dashboard opens that telemetry in a tab of the data views (TelemetryNavigator.showTelemetry)
        String sparkline = rpc("[\"" + find("id", "sparklinesTreeGrid") + "\",\"com.vaadin.shared.ui.grid.GridServerRpc\",\"itemClick\",[\"1\",\"0\"," + MOUSE + ",0]]");
        assertTrue(sparkline.contains("\"caption\":\"Connected VMs\"") && types.containsValue("com.torrenex.web.views.data.telemetry.TelemetryView"), sparkline);
        // and the browser's back button returns to the dashboard, the first tab
        JsonObject tabSheet = states.get(types.entrySet().stream().filter(e -> e.getValue().equals("com.vaadin.ui.TabSheet")).findFirst().get().getKey());
        assertEquals("2", tabSheet.get("selected").getAsString());
        rpc("[\"0\",\"com.vaadin.shared.ui.ui.UIServerRpc\",\"popstate\",[\"http://127.0.0.1:" + webPort + "/#dashboard\"]]");
        assertEquals("1", tabSheet.get("selected").getAsString());

        AgentService session = remote.login("admin", "secret", false);
        assertEquals("admin", session.getCurrentUser().getLoginName());
        assertThrows(FailedLoginException.class, () -> remote.login("admin", "wrong", false));
        // Add VMs names the agent jar that the build makes
        assertEquals(new File("target/agent/torrenex.jar").getCanonicalPath(), session.getAgentJarPath());

        // the settings menu opens the views the user's access level allows and refuses the others
        openSettings("generalSettingsLink");
        assertTrue(loadTab().contains("<b>General Settings</b>"));
        User viewer = new User();
        viewer.setLoginName("viewer");
        viewer.setFullName("Viewer");
        viewer.setPasswordHash(PasswordUtil.hash("secret"));
        viewer.setAccessLevel(AccessLevel.VIEWER);
        viewer.setUserType(UserType.LOCAL);
        session.saveUsers(new BeanChangeSet<>(List.of(), List.of(), List.of(viewer), User.class));
        openUi();
        loadTab();
        logIn("viewer", "secret");
        loadTab();
        assertTrue(openSettings("generalSettingsLink").contains("Access Level Insufficient"));
        openSettings("logFilesLink");
        assertTrue(loadTab().contains("<b>Log Files</b>"));
    }

    @Test
    void settingsFileAndSelfProfilingCommands() throws Exception {
        // the shipped torrenex.properties is the settings file: its port is the agent port without -D
        Properties shipped = new Properties();
        shipped.load(TorrenexServer.class.getResourceAsStream("/torrenex.properties"));
        String agentPort = System.clearProperty("torrenex.agentPort");
        try {
            assertEquals(Integer.parseInt(shipped.getProperty("agentPort")), Settings.getInt("agentPort", 0));
        } finally {
            System.setProperty("torrenex.agentPort", agentPort);
        }
        // the server's start checks the data directory for self-profiling command files
        File command = new File(Settings.getDataDirectory(), "sample_agent_on");
        assertTrue(command.createNewFile());
        for (int i = 0; i < 300 && command.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(InternalProfiler.isAgentSampling());
    }

    private String logIn(String name, String password) throws Exception {
        return rpc(textRpc(find("caption", "Username"), name) + "," + textRpc(find("caption", "Password"), password) + ",[\""
                + types.entrySet().stream().filter(e -> e.getValue().endsWith("DirectLoginForm")).findFirst().get().getKey()
                + "\",\"com.vaadin.shared.ui.loginform.LoginFormRpc\",\"submitCompleted\",[]]");
    }

    private static String textRpc(String field, String text) {
        return "[\"" + field + "\",\"com.vaadin.shared.ui.textfield.AbstractTextFieldServerRpc\",\"setText\",[\"" + text + "\"," + text.length() + "]]";
    }

    /** Opens the header's settings menu and clicks the link. */
    private String openSettings(String link) throws Exception {
        rpc("[\"" + find("id", "settingsDropDown") + "\",\"com.vaadin.shared.ui.popupview.PopupViewServerRpc\",\"setPopupVisibility\",[true]]");
        return rpc("[\"" + find("id", link) + "\",\"com.vaadin.shared.ui.button.ButtonServerRpc\",\"click\",[" + MOUSE + "]]");
    }

    /** The tab sheet of the main window loads its panel on the browser's call back. */
    private String loadTab() throws Exception {
        // The UI's JavaScript extension: the connector whose state names the callbacks.
        String js = states.entrySet().stream().filter(e -> e.getValue().has("names")).map(Map.Entry::getKey).findFirst().get();
        String names = states.get(js).getAsJsonArray("names").toString();
        return rpc("[\"" + js + "\",\"com.vaadin.ui.JavaScript$JavaScriptCallbackRpc\",\"call\",[\"" + names.replaceAll(".*\"(torrenexLoadTab\\d+)\".*", "$1") + "\",[]]]");
    }

    /** The connector whose state has the value under the key; the newest one. */
    private String find(String key, String value) {
        return states.entrySet().stream().filter(e -> e.getValue().has(key) && e.getValue().get(key).getAsString().equals(value))
                .map(Map.Entry::getKey).max(Comparator.comparingInt(Integer::parseInt)).get();
    }

    private String rpc(String calls) throws Exception {
        String response = post("UIDL/?v-uiId=0", "{\"csrfToken\":\"" + csrfToken + "\",\"rpc\":[" + calls + "],\"syncId\":" + syncId
                + ",\"clientId\":" + clientId + "}", "application/json");
        merge(JsonParser.parseString(response.substring(response.indexOf('{'), response.lastIndexOf('}') + 1)).getAsJsonObject());
        return response;
    }

    /** Keeps the connectors' types and states as a browser does. */
    private void merge(JsonObject uidl) {
        syncId = uidl.has("syncId") ? uidl.get("syncId").getAsInt() : syncId;
        clientId = uidl.has("clientId") ? uidl.get("clientId").getAsInt() : 0;
        if (uidl.has("typeMappings")) {
            uidl.getAsJsonObject("typeMappings").entrySet().forEach(e -> typeNames.put(e.getValue().getAsString(), e.getKey()));
        }
        uidl.getAsJsonObject("types").entrySet().forEach(e -> types.put(e.getKey(), typeNames.get(e.getValue().getAsString())));
        uidl.getAsJsonObject("state").entrySet().forEach(e -> e.getValue().getAsJsonObject().entrySet()
                .forEach(v -> states.computeIfAbsent(e.getKey(), k -> new JsonObject()).add(v.getKey(), v.getValue())));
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
        types.clear();
        states.clear();
        typeNames.clear();
        merge(uidl);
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
