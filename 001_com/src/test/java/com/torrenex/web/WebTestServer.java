package com.torrenex.web;

import com.torrenex.core.util.PasswordUtil;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.server.TorrenexServer;
import com.torrenex.web.servlet.TorrenexServlet;
import com.torrenex.web.servlet.TorrenexServletService;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The web tests' server: started on free ports with the first user "admin" (password "secret"), and
 * UIs that the servlet's service initialises in-process as for a browser and that log in as that user.
 */
public final class WebTestServer {

	private WebTestServer() {
	}

	/** Starts the server; its ports stand in the properties torrenex.remoteServerPort and torrenex.webPort. */
	public static TorrenexServer start(Path dataDirectory) throws Exception {
		try (ServerSocket rmi = new ServerSocket(0); ServerSocket web = new ServerSocket(0)) {
			System.setProperty("torrenex.remoteServerPort", String.valueOf(rmi.getLocalPort()));
			System.setProperty("torrenex.webPort", String.valueOf(web.getLocalPort()));
		}
		System.setProperty("torrenex.dataDirectory", dataDirectory.toString());
		System.setProperty("torrenex.agentPort", "0");
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		TorrenexServer server = new TorrenexServer();
		server.start();
		server.getServer().initialSetup("admin", "Admin", "admin@example.com", PasswordUtil.hash("secret"), Collections.emptyList(), null,
				new GroupConfig());
		return server;
	}

	/** Initialises the UI in a new session for a browser at the location, and logs in as the administrator. */
	public static void open(TorrenexApplication app, String location) throws Exception {
		TorrenexServlet servlet = new TorrenexServlet() {
			@Override
			public ServletContext getServletContext() {
				return (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletContext.class}, (p, m, a) -> null);
			}
		};
		DefaultDeploymentConfiguration configuration = new DefaultDeploymentConfiguration(WebTestServer.class, new Properties());
		TorrenexServletService service = new TorrenexServletService(servlet, configuration);
		Lock lock = new ReentrantLock();
		VaadinSession session = new VaadinSession(service) {
			@Override
			public Lock getLockInstance() {
				return lock;
			}

			@Override
			public String createConnectorId(ClientConnector connector) {
				return getNextConnectorId();
			}
		};
		lock.lock();
		session.setConfiguration(configuration);
		VaadinService.setCurrent(service);
		VaadinSession.setCurrent(session);
		app.setSession(session);
		UI.setCurrent(app);
		HttpServletRequest http = (HttpServletRequest) Proxy.newProxyInstance(WebTestServer.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(p, m, a) -> {
					switch (m.getName()) {
						case "getParameter": return "v-loc".equals(a[0]) ? location : null;
						case "getScheme": return "http";
						case "getServerName": return "127.0.0.1";
						case "getContextPath": return "";
						case "getServerPort": return 80;
						default: return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
					}
				});
		app.doInit(new VaadinServletRequest(http, service), 1, null);
		app.login("admin", "secret");
	}
}
