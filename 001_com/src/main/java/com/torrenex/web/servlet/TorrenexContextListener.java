/*
 * Sets up the web application when the servlet context starts. It registers the application
 * servlet for all paths, routes static paths to the container's default servlet, and installs the
 * dark mode and expiry filters on their paths. On shutdown it detaches all application instances.
 */
package com.torrenex.web.servlet;

import com.torrenex.server.ComponentMarker;
import com.torrenex.web.TorrenexApplication;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;

@ComponentMarker
public class TorrenexContextListener implements ServletContextListener {
    public static final String THEMES_PATH = "/VAADIN/themes/";

    @Override public void contextInitialized(ServletContextEvent sce) {
        System.setProperty("vaadin.charts.developer.license", "<VAADIN_CHARTS_LICENSE_KEY>");
        ServletContext context = sce.getServletContext();
        ServletRegistration.Dynamic reg = context.addServlet("torrenex", TorrenexServlet.class);
        reg.setInitParameter("UI", getUiParameter());
        reg.setInitParameter("widgetset", "com.torrenex.vaadin.WidgetSet");
        reg.setInitParameter("heartbeatInterval", "120");
        reg.setInitParameter("pushMode", "automatic");
        reg.setInitParameter("org.atmosphere.cpr.asyncSupport", "org.atmosphere.container.JSR356AsyncSupport");
        // Async support goes with the automatic push mode and the JSR 356 async setting above,
        // which server push relies on.
        reg.setAsyncSupported(true);
        reg.addMapping("/*");
        ServletRegistration staticReg = context.getServletRegistration("default");
        staticReg.addMapping("/js/*");
        staticReg.addMapping("/doc/*");
        staticReg.addMapping("/javadoc/*");
        staticReg.addMapping("/js/*");
        FilterRegistration.Dynamic filterReg = context.addFilter("darkMode", DarkModeFilter.class);
        // A null dispatcher set means plain requests only, and false places these filters before
        // any filters declared in the deployment descriptor.
        filterReg.addMappingForUrlPatterns(null, false, DarkModeFilter.DARK_THEME_PATH + "*");
        filterReg.addMappingForUrlPatterns(null, false, DarkModeFilter.DARK_ICONS_URL_PATH + "*");
        FilterRegistration.Dynamic expiryFilter = context.addFilter("expiry", ExpiryFilter.class);
        expiryFilter.addMappingForUrlPatterns(null, false, "/js/*", "/doc/*", "/javadoc/*");
    }

    /**
     * A set torrenex.testUI system property swaps in a class from the test UI package by simple
     * name; otherwise the production application class is used.
     */
    private String getUiParameter() {
        String debugValue = System.getProperty("torrenex.testUI");
        if (debugValue != null) {
            return "com.torrenex.web.application.test." + debugValue;
        }
        return TorrenexApplication.class.getName();
    }

    @Override public void contextDestroyed(ServletContextEvent sce) {
        TorrenexApplication.detachAll();
    }
}
