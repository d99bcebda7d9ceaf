package com.torrenex.web.common.responsive;

import com.vaadin.server.Page;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Component;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the component weakly, and the page's resize listener holds this handler weakly, so listeners
 * on the page don't keep it alive; updates requested while it is detached are replayed on the next
 * attach.
 */
public abstract class ResponsiveParentHandler {

	private WeakReference<Component> componentRef;
	private volatile boolean pendingUpdate;
	private Page.BrowserWindowResizeListener resizeListener;

	protected ResponsiveParentHandler(@NotNull Component component) {
		this.componentRef = new WeakReference<>(component);
		// Only the latest pending state matters, since refresh reads current values.
		component.addAttachListener(event -> {
			if (pendingUpdate) {
				pendingUpdate = false;
				refresh();
			}
		});
	}

	/**
	 * Implementation of this method will be called when the possibly responsive
	 * component needs to change.
	 */
	public abstract void refresh();

	protected void requestUpdate() {
		Component component = componentRef.get();
		if (component != null && component.isAttached()) {
			refresh();
		} else {
			// component not attached or not there anymore, schedule it for later
			this.pendingUpdate = true;
		}
	}

	/**
	 * Add a browser window resize listener to the current page.
	 *
	 * The listener will be removed automatically when the parent component can
	 * no longer be referenced and is garbage collected.
	 *
	 */
	protected void addResizeListener(Page.BrowserWindowResizeListener listener) {
		// The page reaches this handler (and so the listener and whatever it holds) only weakly;
		// the component's attach listener keeps the handler alive as long as the component.
		resizeListener = listener;
		WeakReference<ResponsiveParentHandler> handlerRef = new WeakReference<>(this);
		WeakReference<Component> componentRef = this.componentRef;
		// The registration is kept so the wrapper can remove itself once the component is
		// collected.
		Registration[] resizeRegistration = new Registration[1];
		resizeRegistration[0] = Page.getCurrent().addBrowserWindowResizeListener(event -> {
			ResponsiveParentHandler handler = handlerRef.get();
			if (handler != null && componentRef.get() != null) {
				handler.resizeListener.browserWindowResized(event);
			} else {
				// handler or parent component is no longer referenced, remove the listener
				resizeRegistration[0].remove();
			}
		});
	}
}
