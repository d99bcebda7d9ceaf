package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.trace.MetricsContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InjectingFilterTest {

    /** The application's page, written inside a web transaction as the servlet probe would open it. */
    static class PageServlet extends HttpServlet {
        @Override protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            MetricsContext context = CallTreeRegistry.getInstance().getThreadContext();
            context.startNamedTransaction("GET /page", TransactionType.WEB, false, null, null, null, 0);
            try {
                response.setContentType("text/html");
                response.getWriter().print("<html><head><title>t</title></head><body>page</body></html>");
            } finally {
                context.stopTransaction(null);
            }
        }
    }

    /** A page whose length the servlet sets before writing it (as a file servlet does). */
    static class FixedLengthServlet extends HttpServlet {
        static final String PAGE = "<html><head><title>t</title></head><body>page</body></html>";

        @Override protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            MetricsContext context = CallTreeRegistry.getInstance().getThreadContext();
            context.startNamedTransaction("GET /fixed", TransactionType.WEB, false, null, null, null, 0);
            try {
                byte[] bytes = PAGE.getBytes(StandardCharsets.UTF_8);
                response.setContentType("text/html");
                if (request.getRequestURI().endsWith("long")) {
                    response.setContentLengthLong(bytes.length);
                } else {
                    response.setContentLength(bytes.length);
                }
                response.getOutputStream().write(bytes);
            } finally {
                context.stopTransaction(null);
            }
        }
    }

    private static String get(String url, int expectedStatus) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(expectedStatus, connection.getResponseCode());
        if (expectedStatus != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void servedPageGetsTheTrackerWhichTheFilterServesAndWhoseTimesItTakes() throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/app");
        handler.addServlet(new ServletHolder(new PageServlet()), "/");
        handler.addServlet(new ServletHolder(new FixedLengthServlet()), "/fixed/*");
        // the agent's listener, as the servlet probe adds it to a starting context, installs the filter
        handler.addEventListener(new InjectingContextListener());
        server.setHandler(handler);
        server.start();
        try {
            String base = "http://localhost:" + connector.getLocalPort();
            String page = get(base + "/app/page", 200);
            Matcher script = Pattern.compile("<head><script type=\"text/javascript\">var __torrenex = \\{id: '([^']+)'\\}</script>"
                + "<script type=\"text/javascript\" src=\"(/app/__torrenex/tracker\\d+\\.js)\" defer=\"defer\"></script><title>").matcher(page);
            assertTrue(script.find(), page);
            assertTrue(page.endsWith("<body>page</body></html>"), page);

            assertTrue(get(base + script.group(2), 200).contains("\"/app/__torrenex/loadTime?id=\""));
            get(base + "/app/__torrenex/loadTime?id=" + script.group(1) + "&t=350", 200);
            get(base + "/app/__torrenex/loadTime?id=" + script.group(1) + "&t=-1", 400);
            get(base + "/app/__torrenex/other", 404);
            // a page of a set length is passed on whole, without the tracker
            assertEquals(FixedLengthServlet.PAGE, get(base + "/app/fixed/int", 200));
            assertEquals(FixedLengthServlet.PAGE, get(base + "/app/fixed/long", 200));
        } finally {
            server.stop();
        }
    }
}
