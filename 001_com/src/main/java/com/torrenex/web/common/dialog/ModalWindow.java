/*
 * Base for modal dialogs that are also their own button handler. Open adds the window to the
 * current UI and focuses it. By default, OK and cancel both just remove the window and give focus
 * back to the modal window that was on top when this one was constructed.
 */
package com.torrenex.web.common.dialog;

import com.torrenex.vaadin.CustomWindow;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.UiUtils;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

public abstract class ModalWindow extends CustomWindow implements ButtonBar.ButtonHandler {

	// focus needs to be restored after the window is dismissed
	private Window previousFocus = UiUtils.getTopModalWindow();
	
	protected ModalWindow() {
	}
	
	public void initWindow() {
		setModal(true);
		setCaption(getTitle());
	}
	
	@Override
	public void close() {
		// Closing goes through onCancel rather than super.close, so overrides of onCancel also
		// handle the window's own close action, and dismiss removes the window.
		onCancel();
	}
	
	protected abstract String getTitle();

	public void open() {
		UI.getCurrent().addWindow(this);
		focus();
	}
	
	@Override
	protected void windowShown() {
		super.windowShown();
		focus();
		// Focus goes to getInitialFocus if it returns a component; otherwise to the first editable
		// field in the content, falling back to the first focusable one.
		Focusable focus = getInitialFocus();
		if (focus != null) {
			focus.focus();
		} else {
			Component content = getContent();
			if (content instanceof HasComponents) {
				HasComponents comps = (HasComponents) content;
				if (!UiUtils.focusFirstEditable(comps)) {
					// request focus on the first element...
					UiUtils.focusFirstFocusable(comps);
				}
			}
		}
		
	}
	
	
	
	protected Focusable getInitialFocus() {
		return null;
	}

	protected void dismiss() {
		// Focus is restored only if the window was really removed and the earlier window is still
		// attached.
		if (UI.getCurrent().removeWindow(this)) {
			if (previousFocus != null && previousFocus.isAttached()) {
				previousFocus.focus();
			}
		}
	}

	public TorrenexApplication getApp() {
		return TorrenexApplication.getInstance();
	}
	
	@Override
	public void onOk() {
		dismiss();
	}
	
	@Override
	public void onCancel() {
		dismiss();
	}
}
