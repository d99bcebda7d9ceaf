package com.torrenex.vaadin;

import com.torrenex.vaadin.shared.ActiveLinkServerRpc;
import com.vaadin.event.SerializableEventListener;
import com.vaadin.server.Resource;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Component;
import com.vaadin.ui.Link;
import com.vaadin.util.ReflectTools;

import java.lang.reflect.Method;

/**
 * A link that also tells the server when the user follows it. The browser still opens the
 * resource as a plain link does.
 */
public class ActiveLink extends Link {

    public ActiveLink(String caption, Resource resource) {
        super(caption, resource);
        registerRpc((ActiveLinkServerRpc) (ctrlKey, shiftKey) -> fireEvent(new LinkActivatedEvent(this, ctrlKey, shiftKey)));
    }

    public Registration addLinkActivatedListener(LinkActivatedListener listener) {
        return addListener(LinkActivatedEvent.class, listener, LinkActivatedListener.LINK_ACTIVATED);
    }

    public static class LinkActivatedEvent extends Component.Event {

        private final boolean ctrlKey;
        private final boolean shiftKey;

        public LinkActivatedEvent(Component source, boolean ctrlKey, boolean shiftKey) {
            super(source);
            this.ctrlKey = ctrlKey;
            this.shiftKey = shiftKey;
        }

        public boolean isCtrlKey() {
            return ctrlKey;
        }

        public boolean isShiftKey() {
            return shiftKey;
        }
    }

    @FunctionalInterface
    public interface LinkActivatedListener extends SerializableEventListener {

        Method LINK_ACTIVATED = ReflectTools.findMethod(LinkActivatedListener.class, "linkActivated", LinkActivatedEvent.class);

        void linkActivated(LinkActivatedEvent event);
    }
}
