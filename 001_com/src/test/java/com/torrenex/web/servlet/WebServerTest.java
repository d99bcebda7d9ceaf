package com.torrenex.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerTest {

    static volatile String jndiServer;

    /** Stands in for TorrenexContextListener: reads the server address the way ServerLocator does. */
    public static class AddressListener implements ServletContextListener {
        @Override
        public void contextInitialized(ServletContextEvent sce) {
            try {
                jndiServer = (String) new InitialContext().lookup("java:comp/env/" + WebServer.SERVER_JNDI_NAME);
            } catch (NamingException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void contextDestroyed(ServletContextEvent sce) {
        }
    }

    /** The web application starts with the server's address in JNDI and serves its static folders over HTTP. */
    @Test
    void servesTheWebAppWithTheServerAddress(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("WEB-INF"));
        Files.createDirectories(dir.resolve("js"));
        Files.write(dir.resolve("js/app.js"), "var a;".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("WEB-INF/web.xml"), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
                + "<listener><listener-class>" + AddressListener.class.getName() + "</listener-class></listener>"
                + "<env-entry><env-entry-name>torrenex/server</env-entry-name><env-entry-type>java.lang.String</env-entry-type>"
                + "<env-entry-value>localhost</env-entry-value></env-entry>"
                + "<filter><filter-name>expiry</filter-name><filter-class>" + ExpiryFilter.class.getName() + "</filter-class></filter>"
                + "<filter-mapping><filter-name>expiry</filter-name><url-pattern>/js/*</url-pattern></filter-mapping>"
                + "</web-app>").getBytes(StandardCharsets.UTF_8));

        WebServer server = new WebServer(0, dir.toUri().toURL(), "127.0.0.1:11099");
        server.start();
        try {
            assertEquals("127.0.0.1:11099", jndiServer);
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/js/app.js").openConnection();
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                assertEquals("var a;", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertTrue(connection.getHeaderField("Cache-Control").contains("max-age"));
        } finally {
            server.stop();
        }
    }
}
