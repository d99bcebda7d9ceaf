/*
 * A Vaadin button with the toolbar icon styling; when it is built from a ToolbarAction, it
 * registers as that action's listener, starts with the action's enabled state and then follows
 * every later change.
 */
package com.torrenex.web.common.toolbarkit;

import com.vaadin.server.Resource;
import com.vaadin.ui.Button;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ToolbarButton extends Button implements PropertyChangeListener {
	public ToolbarButton(final String text, final Resource icon) {
		super(text);
		styleButton(icon);
	}

	public ToolbarButton(final ToolbarAction action) {
		this(null, action.getIcon());
		action.addPropertyChangeListener(this);
		setEnabled(action.isEnabled());
	}

	protected void styleButton(final Resource icon) {
		addStyleName("center-icon");
		addStyleName("line-wrap");
		addStyleName("no-idea");
		addStyleName("transparent-background");
		setIcon(icon);
	}

	/**
	 * Only the enabled property is handled, and its new value is the Boolean that
	 * firePropertyChange boxed.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals(ToolbarAction.PROPERTY_ENABLED)) {
			setEnabled((Boolean)evt.getNewValue());
		}
	}
}
