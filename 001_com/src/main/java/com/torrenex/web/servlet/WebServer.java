package com.torrenex.web.servlet;

import java.net.URL;

import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Serves the web UI in an embedded servlet container: the web application {@code /webapp} on the
 * class path (its WEB-INF/web.xml registers {@link TorrenexContextListener}; the build puts the
 * scripts into its js/ folder), JSR 356 web sockets for push, and the JNDI entry
 * {@code torrenex/server} ("host:port" of the server's RMI registry) that the UI connects through.
 * The classes come from the caller's class path.
 */
public class WebServer {

    public static final String SERVER_JNDI_NAME = "torrenex/server";
    public static final String WEB_APP = "/webapp";

    private final Server server;

    /**
     * @param port          HTTP port, 0 for any free one
     * @param serverAddress "host:port" of the RMI registry where the server is bound
     */
    public WebServer(int port, String serverAddress) throws Exception {
        this(port, WebServer.class.getResource(WEB_APP), serverAddress);
    }

    WebServer(int port, URL webApp, String serverAddress) throws Exception {
        server = new Server(port);
        WebAppContext context = new WebAppContext(webApp.toExternalForm(), "/");
        context.setParentLoaderPriority(true);
        context.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
                new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration()});
        new EnvEntry(context, SERVER_JNDI_NAME, serverAddress, true);
        WebSocketServerContainerInitializer.configure(context, null);
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The port the server listens on, once started. */
    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
