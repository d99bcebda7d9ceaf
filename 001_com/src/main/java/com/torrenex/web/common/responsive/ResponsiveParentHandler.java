package com.torrenex.web.common.responsive;

import com.vaadin.server.Page;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Component;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the component weakly so listeners on the page don't keep it alive; updates requested while
 * it is detached are replayed on the next attach.
 */
public abstract class ResponsiveParentHandler {

	private WeakReference<Component> componentRef;
	private volatile boolean pendingUpdate;
	private Registration resizeRegistration;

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
		// The registration is kept so the wrapper can remove itself once the component is
		// collected.
		resizeRegistration = Page.getCurrent().addBrowserWindowResizeListener(event -> {
			if (componentRef.get() != null) {
				listener.browserWindowResized(event);
			} else {
				// parent component is no longer referenced, remove the listener
				resizeRegistration.remove();
				resizeRegistration = null;
			}
		});
	}
}
