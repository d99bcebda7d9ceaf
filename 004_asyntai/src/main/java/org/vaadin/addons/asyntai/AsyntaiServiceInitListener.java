package org.vaadin.addons.asyntai;

import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.communication.IndexHtmlRequestListener;

import java.io.Serializable;
import java.util.function.UnaryOperator;

import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Element;
import org.slf4j.LoggerFactory;

/**
 * Adds the Asyntai chat widget to every page of a Vaadin application. No changes to your views are
 * required.
 *
 * <p>Set the widget ID in your configuration file:
 *
 * <pre>
 * asyntai.widget-id=asyntai_1a2b3c4d5e6f
 * </pre>
 *
 * <p>or in the environment as {@code ASYNTAI_WIDGET_ID}. To place the widget on selected views
 * only, use the {@link AsyntaiChat} component instead.
 */
public class AsyntaiServiceInitListener implements VaadinServiceInitListener {

    private static final long serialVersionUID = 1L;

    /** Source for environment variables. */
    private final transient UnaryOperator<String> environment;

    public AsyntaiServiceInitListener() {
        this(System::getenv);
    }

    /**
     * Lets another lookup stand in for System.getenv.
     */
    AsyntaiServiceInitListener(UnaryOperator<String> environment) {
        this.environment = environment;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        // Settings are read once, at service start. Later configuration changes take effect only
        // after a restart.
        final String widgetId = AsyntaiSettings.widgetId(event.getSource(), environment);

        // No configuration means the widget is not in use, so it is quietly skipped. A value that
        // is present but wrong is worth a warning.
        if (widgetId == null) {
            return;
        }
        if (!WidgetScript.isValidWidgetId(widgetId)) {
            LoggerFactory.getLogger(AsyntaiServiceInitListener.class).warn(
                    "Asyntai AI chatbot: \"{}\" does not look like a widget ID. It starts with "
                            + "asyntai_, for example asyntai_1a2b3c4d5e6f.",
                    widgetId);
            return;
        }

        final String script = WidgetScript.loader(widgetId, AsyntaiSettings.scriptUrl(event.getSource(), environment));

        // Only the fixed script body is captured, so the listener stays serializable.
        event.addIndexHtmlRequestListener(
                (IndexHtmlRequestListener & Serializable) response -> {
                    // Runs for every index HTML request, so each full page load gets exactly one
                    // loader tag.
                    Element body = response.getDocument().body();
                    Element tag = body.appendElement("script");
                    tag.attr("data-asyntai-loader", "");
                    // DataNode writes the script text as is. A text node would HTML-escape
                    // characters such as quotes and ampersands inside the JavaScript.
                    tag.appendChild(new DataNode(script));
                });
    }
}
