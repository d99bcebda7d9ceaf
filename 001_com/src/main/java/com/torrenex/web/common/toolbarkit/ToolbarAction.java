/*
 * Turns one command into Vaadin controls: a toolbar button, a toolbar menu button or a grid
 * context menu item, each of which calls execute() when used. The shortcut key held by the
 * ShortcutAction base is shown in button tooltips, using names from a static table that is built
 * by reflection when the class loads. Enabled state lives here, and PropertyChangeSupport pushes
 * each change to every button created from the action.
 */
package com.torrenex.web.common.toolbarkit;

import com.vaadin.contextmenu.GridContextMenu;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Resource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.MenuBar;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * An action with an optional keyboard shortcut from which toolbar buttons, menu buttons and context
 * menu items are created. Subclasses implement execute().
 */
public abstract class ToolbarAction extends ShortcutAction implements Action.Listener {
	private static Map<Class, Map<Integer, String>> keyNames = new HashMap<>();
	static {
		registerKeyNames(KeyCode.class);
		registerKeyNames(ModifierKey.class);
	}

	public static final int[] ALT_MODIFIER = new int[] {
			ModifierKey.ALT, };
	public static final int[] ALT_CTRL_MODIFIERS = new int[] {
			ModifierKey.ALT,
			ModifierKey.CTRL,
	};
	public static final String PROPERTY_ENABLED = "enabled";

	private PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);

	private boolean enabled = true;

	public ToolbarAction(final String caption, final int keyCode, final int[] modifiers, final Resource icon) {
		super(caption, icon, keyCode, modifiers);

		applyIcon(icon);
	}

	public ToolbarAction(final String caption, final Resource icon) {
		super(caption);

		applyIcon(icon);
	}

	private void applyIcon(final Resource icon) {
		setIcon(icon);
	}

	public abstract String getDescription();

	public abstract String getElementId();

	public abstract void execute();

	/**
	 * The shortcut dispatch and toolbar button clicks both end here, and because the method is
	 * final, execute() is the only place subclasses put behaviour.
	 */
	@Override
	public final void handleAction(final Object sender, final Object data) {
		execute();
	}

	/**
	 * PropertyChangeSupport fires only when the old and new values differ, so listening buttons
	 * see real transitions only.
	 */
	public void setEnabled(final boolean enabled) {
		final boolean oldValue = this.enabled;
		this.enabled = enabled;
		propertySupport.firePropertyChange(PROPERTY_ENABLED, oldValue, enabled);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public ToolbarButton createToolbarButton() {
		final ToolbarButton button = new ToolbarButton(this);
		button.setDescription(getDescription() + buildShortcutText(), ContentMode.HTML);
		button.addClickListener((Button.ClickListener & Serializable) e -> handleAction(this, null));
		attachElementId(button);
		return button;
	}

	private void attachElementId(final ToolbarButton button) {
		final String elementId = getElementId();
		if (elementId != null) {
			button.setId(elementId);
		}
	}

	/**
	 * This sets the same tooltip and element id as createToolbarButton but adds no click listener,
	 * because a menu button's click opens its drop-down menu instead of running the action.
	 */
	public ToolbarMenuButton createMenuButton() {
		final ToolbarMenuButton menuItem = new ToolbarMenuButton(this);
		menuItem.setDescription(getDescription() + buildShortcutText(), ContentMode.HTML);
		attachElementId(menuItem);
		return menuItem;
	}

	public void addPropertyChangeListener(final PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener(listener);
	}

	/**
	 * The suffix is " [", then the modifier names and the key name joined by '-', then "]". For
	 * example, ALT_CTRL_MODIFIERS with KeyCode.S gives " [ALT-CTRL-S]". A key code of zero or
	 * below yields an empty suffix.
	 */
	protected String buildShortcutText() {
		final int keyCode = getKeyCode();
		if (keyCode <= 0) {
			return "";
		}
		final StringBuilder builder = new StringBuilder();
		builder.append(" [");
		final int[] modifiers = getModifiers();
		boolean first = true;
		if (modifiers != null) {
			for (final int modifier : modifiers) {
				// appendSeparator always returns false, so the first name gets no dash and every
				// later name is prefixed with one.
				first = appendSeparator(builder, first);
				builder.append(lookupKeyName(ModifierKey.class, modifier));
			}
		}
		first = appendSeparator(builder, first);
		builder.append(lookupKeyName(KeyCode.class, keyCode));
		builder.append("]");
		return builder.toString();
	}

	private String lookupKeyName(final Class keyType, final int key) {
		return keyNames.get(keyType).get(key);
	}

	public static boolean isPublicStaticFinal(final Field field) {
		final int modifiers = field.getModifiers();
		return Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers);
	}

	private boolean appendSeparator(final StringBuilder builder, final boolean first) {
		if (!first) {
			builder.append('-');
		}
		return false;
	}

	/**
	 * Every public static final int field of keyType becomes a value-to-name pair. If two
	 * constants share a value, the name iterated later replaces the earlier one.
	 */
	private static void registerKeyNames(final Class keyType) {
		final Map<Integer, String> names = new HashMap<>();
		for (final Field f : keyType.getFields()) {
			if (f.getType() == int.class && isPublicStaticFinal(f)) {
				try {
					// The field is static, so get takes null as the instance.
					names.put((Integer)f.get(null), f.getName());
				} catch (final IllegalAccessException e) {
					// Never.
					e.printStackTrace();
				}
			}
		}
		keyNames.put(keyType, names);
	}

	/**
	 * This is a no-op hook; addTo passes it the context menu item it has just created.
	 */
	public void onMenuSelected(final MenuBar.MenuItem selectedItem) {
	}

	public void onButtonCreated(final ToolbarButton button) {
	}

	/**
	 * The menu command calls execute() directly. The lambda is cast to Serializable so that the
	 * component holding it can be serialized with the session.
	 */
	public void addTo(final GridContextMenu<?> menu) {
		onMenuSelected(menu.addItem(getCaption(), getIcon(), (MenuBar.Command & Serializable) e -> execute()));
	}
}
