/*
 * Test UI that builds a chain of modal windows, each holding a button that opens the next level,
 * for checking how the ESC close shortcut behaves with stacked windows. addOpenWindowButton
 * replaces a container's content and returns its button. openWindow builds a new window around
 * that content, registers ESC on it, and moves focus to the new window's button.
 */
package com.torrenex.web.application.test;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.AbstractSingleComponentContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

public class CloseShortcutRegression extends UI {

	@Override
	protected void init(VaadinRequest request) {
		addOpenWindowButton(this, 0);
	}

	private Button addOpenWindowButton(AbstractSingleComponentContainer container, int level) {
		VerticalLayout content = new VerticalLayout();
		content.addComponent(new Label("Open several modal windows, then hit ESC. This will close two windows instead of just the top-most one."));
		Button button = new Button("Open Window", (Button.ClickListener & Serializable) event -> openWindow(container, level + 1));
		content.addComponent(button);
		container.setContent(content);
		return button;
	}

	private void openWindow(AbstractSingleComponentContainer container, int level) {
		Window window = new Window() {

			@Override
			public void close() {
				super.close();
				// On close, focus goes back to the parent window. For the level 1 window the
				// parent is the UI itself, so nothing is refocused.
				if (container instanceof Window) {
					((Window) container).focus();
				}
			}

		};
		window.setModal(true);
		window.setCaption("Level " + level);
		window.addCloseShortcut(KeyCode.ESCAPE);
		Button button = addOpenWindowButton(window, level);
		addWindow(window);
		window.focus();
		button.focus();
	}

}
