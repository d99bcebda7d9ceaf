/*
 * Vaadin service that resolves the theme from the remote server and swaps in its own
 * unsupported-browser page. The theme comes from the server's default theme on every call, through
 * a connection that is found lazily and kept in a field; any failure falls back to the light
 * theme. When request handlers are built, the stock unsupported-browser handler is replaced by one
 * that also rejects some further browsers and writes a page suggesting others.
 */
package com.torrenex.web.servlet;

import com.welneria.framework.text.TextJoiner;
import com.torrenex.remote.api.RemoteServer;
import com.torrenex.client.ServerLocator;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.ChartTheme;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.RequestHandler;
import com.vaadin.server.ServiceException;
import com.vaadin.server.UnsupportedBrowserHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WebBrowser;

import java.io.IOException;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TorrenexServletService extends VaadinServletService {
    /**
     * Null until a server lookup succeeds; after that it is kept for the life of the service and
     * not looked up again.
     */
    private RemoteServer connection;

    public TorrenexServletService(VaadinServlet servlet, DeploymentConfiguration deploymentConfiguration) throws ServiceException {
        super(servlet, deploymentConfiguration);
    }

    @Override public String getConfiguredTheme(VaadinRequest vaadinRequest) {
        // The request is ignored: every request gets the same theme, taken from the remote
        // server's current default.
        return getThemeName();
    }

    public String getThemeName() {
        return resolveTheme().getThemeName();

    }

    @NotNull
    protected ChartTheme resolveTheme() {
        connect();
        if (connection != null) {
            try {
                return ChartTheme.fromDefaultTheme(connection.getDefaultTheme2());
            } catch (RemoteException ex) {
                TorrenexApplication.LOG.error("Connection error", ex);
            }
        }
        return ChartTheme.LIGHT;
    }

    private void connect() {
        if (connection == null) {
            try {
                // A RemoteException leaves the field null, so the next call tries the lookup
                // again.
                connection = ServerLocator.getServer();
            } catch (RemoteException ignored) {
            }
        }
    }

    @Override protected List<RequestHandler> createRequestHandlers() throws ServiceException {
        List<RequestHandler> handlers = super.createRequestHandlers();
        // Replacing the handler at the found index keeps the handler order; if there is no stock
        // handler, the new one goes first so it sees requests before the rest.
        int index = findUnsupportedBrowserIndex(handlers);
        UnsupportedBrowserHandler newHandler = new UnsupportedBrowserPageHandler();
        if (index == -1) {
            handlers.add(0, newHandler);
        } else {
            handlers.set(index, newHandler);
        }
        return handlers;
    }

    private int findUnsupportedBrowserIndex(List<RequestHandler> handlers) {
        int index = 0;
        for (RequestHandler handler : handlers) {
            if (handler instanceof UnsupportedBrowserHandler) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static class UnsupportedBrowserPageHandler extends UnsupportedBrowserHandler {
        @Override public boolean synchronizedHandleRequest(VaadinSession session, VaadinRequest request, VaadinResponse response)
                throws IOException {
            // The stock check runs first, so the extra rule only applies to browsers it lets
            // through.
            if (super.synchronizedHandleRequest(session, request, response)) {
                return true;
            } else if (isUnsupportedBrowser(getCurrentBrowser())) {
                writeBrowserTooOldPage(request, response);
                return true;
            }
            return false;
        }

        private WebBrowser getCurrentBrowser() {
            return VaadinSession.getCurrent().getBrowser();
        }

        private boolean isUnsupportedBrowser(WebBrowser browser) {
            // && binds tighter than ||, so this rejects isIE below major version 11, or isFirefox
            // on a browser counted as mobile.
            if (browser.isIE() && browser.getBrowserMajorVersion() < 11 || isMobileBrowser(browser) && browser.isFirefox()) {
                return true;
            }
            return false;
        }

        protected void writeBrowserTooOldPage(VaadinRequest request, VaadinResponse response) throws IOException {
            Writer w = response.getWriter();
            WebBrowser browser = getCurrentBrowser();
            // The first suggestion is always added, the second only on macOS, and the third only
            // when not mobile. For example, a desktop macOS browser gets all three, and a mobile
            // browser on another system gets only the first.
            List<String> suggestions = new ArrayList<>();
            suggestions.add("<a href=\"https://www.google.com/chrome\">Chrome</a>");
            if (browser.isMacOSX()) {
                suggestions.add("<a href=\"http://www.apple.com/safari\">Safari</a>");
            }
            boolean mobile = isMobileBrowser(browser);
            if (!mobile) {
                suggestions.add("<a href=\"http://www.mozilla.com/firefox\">Firefox</a>");
            }

            StringBuilder builder = new StringBuilder();
            builder.append("<html>");
            // The viewport tag makes the page fit the screen width on mobile or touch devices.
            if (mobile || browser.isTouchDevice()) {
                builder.append("<meta name=\"viewport\" content=\"width=device-width\"/>");
            }
            builder.append("<body>")
                    .append("<h1>We are sorry, but your browser is not supported</h1>")
                    .append("<p>The version (")
                    .append(browser.getBrowserMajorVersion())
                    .append(".")
                    .append(browser.getBrowserMinorVersion())
                    .append(") of the browser you are using is not supported by torrenex.</p>")
                    .append("<p>Please switch to ");
            // Appends the suggestions to builder, joined with TextJoiner's OR conjunction.
            TextJoiner.join(suggestions, TextJoiner.Conjunction.OR, builder);
            builder.append(".<br/>")
                    .append("<p>")
                    .append("</body>")
                    .append("</html>");
            w.write(builder.toString());
            // Closing the writer ends the response; the caller then returns true, so the request
            // counts as handled.
            w.close();
        }
    }

    private static boolean isMobileBrowser(WebBrowser browser) {
        String browserApplication = browser.getBrowserApplication();
        // A browser counts as mobile when its browser application string contains "mobile" in any
        // letter case; a null string counts as not mobile.
        return browserApplication != null && browserApplication.toLowerCase().contains("mobile");
    }
}
