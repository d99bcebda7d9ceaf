package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.base.ThreadContext;
import com.torrenex.agent.base.annotations.ProfiledType;
import com.torrenex.agent.base.annotations.param.Index;
import com.torrenex.agent.base.annotations.trace.EventType;
import com.torrenex.agent.base.annotations.trace.Instrumentation;
import com.torrenex.agent.base.annotations.trace.Location;
import com.torrenex.agent.base.apachehttp.HttpClientTimingProbe;
import com.torrenex.agent.base.cassandra.FileIoInterceptor;
import com.torrenex.agent.base.cassandra.JmsInterceptor;
import com.torrenex.agent.base.cassandra.SocketInterceptor;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * One probe family each, registered by ProbeRegistry as the agent starts it, configured from the session's probe
 * settings, switched to recording and found by its id as ProbeDispatcher3 finds it, with the native stand-in
 * (stubs/) loaded. Each test makes the calls the callee class makes around a small target (enter, then exit).
 */
class ProbeRegistryTest {

    /** A message of the application's JMS API, as the probe's loader context reads it. */
    public static class Message {
        public Object getJMSDestination() {
            return "queue://orders";
        }
    }

    static class MessageAccess extends JmsInterceptor.JmsDestinationAccessor {
        @Override
        protected Class loadMessageClass() {
            return Message.class;
        }
    }

    public static class Shop {
        public int buy(int count) {
            return count * 2;
        }
    }

    /** A custom probe as users write them: a payload named after each call of Shop.buy. */
    @ProfiledType("Orders")
    public static class OrderProbe {
        @Instrumentation(type = EventType.ENTER, location = @Location(className = "com.torrenex.agent.base.flags.ProbeRegistryTest$Shop",
                methodName = "buy", parameterTypes = {"int"}, returnType = "int"))
        public static String buy(@Index(0) int count) {
            return "buy " + count;
        }
    }

    @BeforeAll
    static void startProbes() throws Exception {
        PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
        System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
        // custom probes are the annotated classes on the class path: here those of this test's directory
        String classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", new File(ProbeRegistryTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        try {
            ProbeRegistry.install();
        } finally {
            System.setProperty("java.class.path", classPath);
        }
        ConfigNode config = new ConfigNode();
        config.load(new StringReader("<config><probes><probe name=\"builtin.HttpClientProbe\" timing=\"initialResponse\"/></probes></config>"));
        ErrorReporter.configure(config);
        for (String probe : new String[] {"builtin.FileProbe", "builtin.JmsProbe", "builtin.HttpClientProbe", "builtin.SocketProbe", OrderProbe.class.getName()}) {
            AgentBootstrap.setProbeRecording(probe, true, true, null, false);
        }
    }

    private static Map<String, Integer> recorded(ProbeContext context) {
        Map<String, Integer> counts = new HashMap<>();
        context.getDataRecorder().visitNodes(node -> counts.merge(node.getName(), node.getCount(), Integer::sum));
        return counts;
    }

    @Test
    void fileWriteIsRecordedUnderTheFileNameAndAFailedOneIsNot() throws Exception {
        ProbeContext context = (ProbeContext) ProbeRegistry.findProbe(-10);
        FileIoInterceptor files = (FileIoInterceptor) context.getInterceptor();
        File file = File.createTempFile("probe", ".txt");
        file.deleteOnExit();
        byte[] data = "hello".getBytes();

        FileOutputStream out = new FileOutputStream(file);
        files.beforePathWrite(ProbeRegistryTest.class, out, file.getPath());
        files.beforeWriteChannel(ProbeRegistryTest.class, out);
        out.write(data);
        files.afterWriteBytes(ProbeRegistryTest.class, out, data);
        out.close();
        files.beforeWriteChannel(ProbeRegistryTest.class, out);
        IOException failure = assertThrows(IOException.class, () -> out.write(data));
        files.onWriteBytesError(failure, ProbeRegistryTest.class, out, data);
        // the failed write's entry is gone: a late exit records nothing
        files.afterWriteBytes(ProbeRegistryTest.class, out, data);

        assertEquals(1, recorded(context).get(file.getName()));
    }

    @Test
    void receivedMessageIsRecordedOnceUnderItsDestination() throws Exception {
        ProbeContext context = (ProbeContext) ProbeRegistry.findProbe(-2);
        JmsInterceptor jms = (JmsInterceptor) context.getInterceptor();
        MessageAccess access = new MessageAccess();

        jms.beginSyncCall(ProbeRegistryTest.class, access, this);
        // a consumer whose receive calls another receive inside: counted once
        jms.beginSyncCall(ProbeRegistryTest.class, access, this);
        jms.recordSyncMessage(new Message(), ProbeRegistryTest.class, access);
        jms.recordSyncMessage(new Message(), ProbeRegistryTest.class, access);
        // a receive that throws records nothing
        jms.beginSyncCall(ProbeRegistryTest.class, access, this);
        jms.recordSyncError(new IllegalStateException(), ProbeRegistryTest.class, access);

        assertEquals(Map.of("Destination: queue://orders", 1), recorded(context));
    }

    @Test
    void httpRequestIsRecordedUnderItsUrlWithoutTheQuery() throws Exception {
        ProbeContext context = (ProbeContext) ProbeRegistry.findProbe(-21);
        HttpClientTimingProbe http = (HttpClientTimingProbe) context.getInterceptor();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/orders", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/orders?id=7");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            http.onConnectionSet(ProbeRegistryTest.class, connection);
            http.onUrlOpen(ProbeRegistryTest.class, connection, url);
            connection.connect();
            http.onUrlClose(connection, ProbeRegistryTest.class, url);
            http.onConnectionClear(ProbeRegistryTest.class);
            assertEquals(204, connection.getResponseCode());
            http.onResponse(ProbeRegistryTest.class, connection);

            assertEquals(Map.of("http://127.0.0.1:" + server.getAddress().getPort() + "/orders", 1), recorded(context));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void acceptedConnectionIsCountedUnderAccept() throws Exception {
        ProbeContext context = (ProbeContext) ProbeRegistry.findProbe(-11);
        SocketInterceptor sockets = (SocketInterceptor) context.getInterceptor();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(server.getInetAddress(), server.getLocalPort())) {
            sockets.acceptEnter(ProbeRegistryTest.class, server);
            server.accept().close();
            sockets.acceptExit(ProbeRegistryTest.class);
        }

        // the recorded event's type is 10 plus the index it is counted under
        int type = ThreadContext.getCurrent().takePending(context.getDataRecorder()).iterator().next().getType();
        assertEquals("Accept", context.getMetaData().getMeta().stateName(type));
    }

    @Test
    void customProbeNamesAPayloadForEachCallOfItsLocation() throws Exception {
        ProbeContext context = ErrorReporter.getSession().getProbeByName(OrderProbe.class.getName());
        // the callee class the woven Shop.buy calls
        InterceptionDefinition definition = (InterceptionDefinition) context.getInterceptionMethods()[0];
        Class<?> callee = Class.forName(definition.getCalleeClassName().replace('/', '.'));
        Shop shop = new Shop();
        for (int count : new int[] {3, 3, 4}) {
            callee.getMethod("__ejt_i_enter_" + definition.getTargetMethodName(), Class.class, Object.class, int.class)
                    .invoke(null, Shop.class, shop, count);
            shop.buy(count);
            callee.getMethod("__ejt_i_exit_" + definition.getTargetMethodName(), Class.class).invoke(null, Shop.class);
        }

        assertEquals(Map.of("buy 3", 2, "buy 4", 1), recorded(context));
    }
}
