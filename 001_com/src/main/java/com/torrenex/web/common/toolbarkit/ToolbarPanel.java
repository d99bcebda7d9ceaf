/*
 * Wraps an ordered layout, chosen by Orientation, whose children are fixed-size buttons followed
 * by a spacer with expand ratio 1 that absorbs the leftover space. Buttons built from actions are
 * inserted just before that spacer until finish() appends a new spacer; after that, buttons are
 * appended after it. After each insertion, the first child is styled "first" and the last child
 * "last".
 */
package com.torrenex.web.common.toolbarkit;

import com.torrenex.web.common.widgets.CompactLayout;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;

import java.util.Iterator;

/**
 * A toolbar that lays out buttons in a row or a column, followed by a spacer that takes up the
 * remaining space.
 */
public class ToolbarPanel extends CustomComponent {
	/**
	 * This is added to the button height (horizontal) or width (vertical) to size the panel
	 * itself, so 32 becomes "35px".
	 */
	public static final int EXTRA_SPACING = 3;
	private static final int DEFAULT_SIZE = 32;

	/**
	 * Each constant builds the main layout, fills the panel along the main axis, sets the panel's
	 * size across it, and supplies the matching spacer.
	 */
	public enum Orientation {
		HORIZONTAL {
			@Override
			public AbstractOrderedLayout createLayout(final int width, final int height, final ToolbarPanel toolbarPanel) {
				final AbstractOrderedLayout result = new HorizontalLayout();
				result.setSpacing(false);
				toolbarPanel.setWidthFull();
				result.setWidthFull();
				applyToolbarStyle(result);
				toolbarPanel.setHeight(height + EXTRA_SPACING + "px");
				return result;
			}

			@Override
			public Component createSpacer() {
				final AbstractOrderedLayout result = new HorizontalLayout();
				result.setSpacing(false);
				result.setWidthFull();
				return result;
			}
		},

		VERTICAL {
			@Override
			public AbstractOrderedLayout createLayout(final int width, final int height, final ToolbarPanel toolbarPanel) {
				final AbstractOrderedLayout result = new CompactLayout();
				toolbarPanel.setHeightFull();
				result.setHeightFull();
				applyToolbarStyle(result);
				toolbarPanel.setWidth(width + EXTRA_SPACING + "px");
				return result;
			}

			@Override
			public Component createSpacer() {
				final AbstractOrderedLayout result = new CompactLayout();
				result.setHeightFull();
				return result;
			}
		};

		private static void applyToolbarStyle(final AbstractOrderedLayout result) {
			result.setStyleName("toolbar-container");
			result.setMargin(true);
		}

		public abstract AbstractOrderedLayout createLayout(int width, int height, ToolbarPanel toolbarPanel);

		public abstract Component createSpacer();
	}

	private Orientation orientation;
	private int buttonWidth;
	private int buttonHeight;
	private AbstractOrderedLayout layout;
	private String idPrefix;
	/**
	 * This is false while the constructor's spacer is the last child; once finish() has run it
	 * stays true, and addButton appends at the end.
	 */
	private boolean spacerRemoved = false;

	public ToolbarPanel(final Orientation orientation) {
		this(orientation, DEFAULT_SIZE);
	}

	public ToolbarPanel(final Orientation orientation, final int size) {
		this(orientation, size, size);
	}

	public ToolbarPanel(final Orientation orientation, final int width, final int height) {
		this.orientation = orientation;
		buttonWidth = width;
		buttonHeight = height;
		layout = orientation.createLayout(width, height, this);
		// This overrides the margin that applyToolbarStyle switched on in createLayout.
		layout.setMargin(false);
		layout.addStyleName("rounded-corners");
		setCompositionRoot(layout);
		addStretchSpacer();
	}

	public void setIdPrefix(final String idPrefix) {
		this.idPrefix = idPrefix;
	}

	private void addButton(final Button button) {
		button.setHeight(buttonHeight + "px");
		button.setWidth(buttonWidth + "px");
		// For example, [A, B, spacer] has 3 children, so a new button goes to index 2, giving [A,
		// B, C, spacer]. After finish() the button goes to the end instead.
		layout.addComponent(button, layout.getComponentCount() - (spacerRemoved ? 0 : 1));
		updateButtonStyles();
	}

	/**
	 * All children are cleared and restyled. The spacer is a child too, so while it is last, it
	 * carries "last" rather than a button.
	 */
	private void updateButtonStyles() {
		int i = 0;
		Component last = null;
		for (final Iterator<Component> it = layout.iterator(); it.hasNext(); i++) {
			final Component c = last = it.next();
			c.removeStyleName("first");
			c.removeStyleName("last");
			if (i == 0) {
				c.addStyleName("first");
			}
		}
		if (last != null) {
			last.addStyleName("last");
		}
	}

	public ToolbarMenuButton addMenuButton(final ToolbarAction action) {
		final ToolbarMenuButton item = action.createMenuButton();
		// The prefix-and-caption id is a default; an element id from the action replaces it, as
		// createMenuButton had already done.
		item.setId(idPrefix + "_" + action.getCaption());
		final String elementId = action.getElementId();
		if (elementId != null) {
			item.setId(elementId);
		}
		addButton(item);
		return item;
	}

	public ToolbarButton addToolbarButton(final ToolbarAction action) {
		final ToolbarButton item = action.createToolbarButton();
		addButton(item);
		action.onButtonCreated(item);
		return item;
	}

	/**
	 * Appends a new stretch spacer at the end; buttons added afterwards are placed after it.
	 */
	public void finish() {
		// The last child is removed only while it is the constructor's spacer, so a second
		// finish() call removes nothing and adds another spacer.
		if (!spacerRemoved) {
			layout.removeComponent(layout.getComponent(layout.getComponentCount() - 1));
		}
		addStretchSpacer();
		spacerRemoved = true;
	}

	private void addStretchSpacer() {
		final Component spacer = orientation.createSpacer();
		layout.addComponent(spacer);
		layout.setExpandRatio(spacer, 1f);
	}
}
