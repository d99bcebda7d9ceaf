/*
 * Vaadin servlet that customises each session's bootstrap page and takes the theme from a cookie.
 * On startup it registers itself as a session listener, and each new session then registers it as
 * a bootstrap listener. As a result, modifyBootstrapPage adds a stylesheet, scripts and a hidden
 * download frame to every page it generates. It also creates its own servlet service, which
 * supplies the configured theme.
 */
package com.torrenex.web.servlet;

import com.vaadin.server.BootstrapFragmentResponse;
import com.vaadin.server.BootstrapListener;
import com.vaadin.server.BootstrapPageResponse;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.ServiceException;
import com.vaadin.server.SessionInitEvent;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.server.VaadinServletService;

import java.io.Serializable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.Nullable;
import org.jsoup.nodes.Document;

public class TorrenexServlet extends VaadinServlet implements BootstrapListener, SessionInitListener, Serializable {

    public static final String DOWNLOAD_TARGET = "downloadTarget";

    public static final String THEME_COOKIE = "torrenex-theme";

    @Override protected void servletInitialized() {
        getService().addSessionInitListener(this);
    }

    @Override public void sessionInit(SessionInitEvent event) throws ServiceException {
        event.getSession().addBootstrapListener(this);
    }

    @Override
    public void modifyBootstrapFragment(BootstrapFragmentResponse response) {
    }

    @Override
    public void modifyBootstrapPage(BootstrapPageResponse response) {
        Document doc = response.getDocument();
        if (response.getRequest().getParameter("integrationTest") != null) {
            doc.getElementsByTag("html").first().attr("spellcheck", "false");
        }
        // The stylesheet href is relative, while addScript prefixes "./js/". The scripts are
        // appended to the body in this order, which is the order the browser runs them.
        addStylesheet("js/y/lib/umd/yfiles.css", doc);
        addScript("jquery.min.js", doc);
        addScript("y/lib/umd/es2015-shim.js", doc);
        addScript("require.js", doc);
        addScript("bind.js", doc);

        // The frame is hidden and named by DOWNLOAD_TARGET, so links or forms that target that
        // name load into it without leaving the page.
        doc.select("body").first().appendChild(
                doc.createElement("iframe").attr("name", DOWNLOAD_TARGET).attr("style", "display:none;")
        );
    }

    private void addScript(String url, Document doc) {
        doc.select("body").first().appendChild(
                doc.createElement("script")
                        .attr("type", "text/javascript")
                        .attr("src", "./js/" + url)
        );
    }

    private void addStylesheet(String url, Document doc) {
        doc.select("head").first().appendChild(
                doc.createElement("link")
                        .attr("type", "text/css")
                        .attr("rel", "stylesheet")
                        .attr("href", url)
        );
    }

    @Override protected VaadinServletService createServletService(DeploymentConfiguration deploymentConfiguration) throws ServiceException {
        TorrenexServletService service = new TorrenexServletService(this, deploymentConfiguration);
        // init is called here so the service, including the request handlers it builds, is ready
        // before the servlet uses it.
        service.init();
        return service;
    }

    @Override protected VaadinServletRequest createVaadinRequest(HttpServletRequest request) {
        return new VaadinServletRequest(request, getService()) {
            // Every lookup of "theme" returns the value of the torrenex-theme cookie, or null if
            // there is no such cookie, so a theme query parameter is never read; other names go to
            // the normal request.
            @Override public String getParameter(String name) {
                if (name.equals("theme")) {
                    return getThemeCookie(request);
                }
                return super.getParameter(name);
            }
        };
    }

    /**
     * Returns the value of the first cookie with the theme cookie name; getCookies may return null
     * when the request carries no cookies, which is why it is checked.
     */
    @Nullable private String getThemeCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(THEME_COOKIE)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
