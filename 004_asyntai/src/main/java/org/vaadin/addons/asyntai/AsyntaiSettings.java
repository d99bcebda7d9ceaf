package org.vaadin.addons.asyntai;

import com.vaadin.flow.server.VaadinService;

import java.util.function.UnaryOperator;

/**
 * Reads the widget ID and optional script URL from the places a Vaadin developer configures
 * things: a Spring application property, a deployment property, a system property or an
 * environment variable, in that order.
 */
final class AsyntaiSettings {

    static final String WIDGET_ID_PROPERTY = "asyntai.widget-id";
    static final String WIDGET_ID_ENV = "ASYNTAI_WIDGET_ID";

    static final String SCRIPT_URL_PROPERTY = "asyntai.script-url";
    static final String SCRIPT_URL_ENV = "ASYNTAI_SCRIPT_URL";

    private AsyntaiSettings() {
    }

    /** The configured widget ID, or {@code null} when none is set. */
    static String widgetId(VaadinService service, UnaryOperator<String> environment) {
        return read(service, environment, WIDGET_ID_PROPERTY, WIDGET_ID_ENV);
    }

    /** The script URL, defaulting to the hosted Asyntai script. */
    static String scriptUrl(VaadinService service, UnaryOperator<String> environment) {
        String configured = read(service, environment, SCRIPT_URL_PROPERTY, SCRIPT_URL_ENV);
        // Used when no source sets a script URL.
        return configured != null ? configured : "https://widget.asyntai.com/static/js/chat-widget.js";
    }

    private static String read(VaadinService service, UnaryOperator<String> environment,
                               String property, String variable) {
        // Spring comes first, so an application property overrides deployment, system and
        // environment values.
        String value = clean(fromSpring(service, property));

        if (value == null && service != null && service.getDeploymentConfiguration() != null) {
            value = clean(service.getDeploymentConfiguration().getStringProperty(property, null));
        }
        if (value == null) {
            value = clean(System.getProperty(property));
        }
        if (value == null) {
            // The environment comes last and goes through the given lookup rather than
            // System.getenv directly.
            value = clean(environment.apply(variable));
        }
        return value;
    }

    /**
     * Reads a Spring {@code Environment} property when Spring is present. The lookup never
     * fails when Spring is absent or the service is not managed by it; it just returns
     * {@code null}.
     */
    private static String fromSpring(VaadinService service, String property) {
        if (service == null || service.getInstantiator() == null) {
            return null;
        }
        try {
            ClassLoader loader = service.getClassLoader();
            // Looked up by name, without running static initialisers, so Spring is not needed at
            // compile time. When it is absent, the ClassNotFoundException is caught below.
            Class<?> environmentType =
                    Class.forName("org.springframework.core.env.Environment", false, loader);
            // Outside Spring this lookup may fail at runtime. That is caught and treated as "not
            // set".
            Object environment = service.getInstantiator().getOrCreate(environmentType);
            Object value = environmentType
                    .getMethod("getProperty", String.class)
                    .invoke(environment, property);
            return value == null ? null : value.toString();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    private static String clean(String value) {
        // A blank value counts as unset, so it never hides a lower source. For example, a blank
        // asyntai.widget-id with ASYNTAI_WIDGET_ID=asyntai_1a2b3c4d5e6f yields the environment
        // value.
        return (value == null || value.isBlank()) ? null : value.trim();
    }
}
