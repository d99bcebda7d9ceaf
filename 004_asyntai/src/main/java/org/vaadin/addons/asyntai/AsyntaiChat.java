package org.vaadin.addons.asyntai;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.server.VaadinService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Embeds the Asyntai chat widget on a page when the component is attached. It renders nothing
 * itself.
 *
 * <pre>
 * add(new AsyntaiChat());
 * add(new AsyntaiChat("asyntai_1a2b3c4d5e6f"));
 * add(new AsyntaiChat().setUserContext(Map.of("user_id", id)));
 * </pre>
 *
 * <p>For a widget on every page instead, register {@link AsyntaiServiceInitListener}.
 */
@Tag("asyntai-chat")
public class AsyntaiChat extends Component {

    private static final long serialVersionUID = 1L;

    private final String widgetId;
    private String scriptUrl;
    private Map<String, Object> userContext;

    /** Uses the widget ID from configuration. */
    public AsyntaiChat() {
        this(null);
    }

    /**
     * @param widgetId The widget ID from the Install page of your Asyntai dashboard, beginning
     * with {@code asyntai_}, or {@code null} to read it from configuration.
     */
    public AsyntaiChat(String widgetId) {
        this.widgetId = widgetId;
        // Hides the host element so the tag takes no space in the layout. Everything visible comes
        // from the scripts run on attach.
        getElement().getStyle().set("display", "none");
    }

    /**
     * Optional context, such as the current user, passed to the widget. Never store secrets in it.
     */
    public AsyntaiChat setUserContext(Map<String, ?> userContext) {
        // Copies the map so later changes to the caller's map are not sent. LinkedHashMap keeps
        // the caller's key order. Null clears the context.
        this.userContext =
                (userContext == null) ? null : new LinkedHashMap<>(userContext);
        return this;
    }

    /**
     * Overrides the widget script URL. Defaults to
     * {@code https://widget.asyntai.com/static/js/chat-widget.js}.
     */
    public AsyntaiChat setScriptUrl(String scriptUrl) {
        this.scriptUrl = scriptUrl;
        return this;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);

        final VaadinService service = VaadinService.getCurrent();
        // An explicit ID always wins over configuration and is only trimmed. Null falls back to
        // the settings, which may also give null, so the check below sees that too.
        final String id = (widgetId != null) ? widgetId.trim() : AsyntaiSettings.widgetId(service, System::getenv);

        if (!WidgetScript.isValidWidgetId(id)) {
            LoggerFactory.getLogger(AsyntaiChat.class).warn(
                    "Asyntai AI chatbot: \"{}\" is not a widget ID. Copy it from the Install page of "
                            + "your Asyntai dashboard. It starts with asyntai_, for example "
                            + "asyntai_1a2b3c4d5e6f.",
                    id);
            // Skips both scripts, so no user context is sent without a loader.
            return;
        }
        // A blank override counts as unset and falls back to configuration, the same as null.
        final String url =
                (scriptUrl != null && !scriptUrl.isBlank()) ? scriptUrl.trim() : AsyntaiSettings.scriptUrl(service, System::getenv);
        final Page page = attachEvent.getUI().getPage();

        // Issued before the loader so the context is in place before the widget script is
        // requested. An empty map sends nothing.
        if (userContext != null && !userContext.isEmpty()) {
            page.executeJs(WidgetScript.userContext(userContext));
        }
        page.executeJs(WidgetScript.loader(id, url));
    }
}
