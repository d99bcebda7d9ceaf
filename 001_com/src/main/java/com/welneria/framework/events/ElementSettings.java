package com.welneria.framework.events;

import java.lang.reflect.Constructor;
import java.util.Objects;

import org.jdom2.Element;

/**
 * Settings kept as attributes of a JDOM element. A value is written only when it differs from its
 * default, and a missing or unreadable attribute reads as the default. Enums that are an
 * {@link OptionSet} are stored under their key, other enums under their name.
 */
public class ElementSettings implements ChangeNotifier {

    private transient ModifiedSupport modifiedSupport = new ModifiedSupport();

    public void write(Element e) {
    }

    public void read(Element e) {
    }

    /**
     * Null when the settings are valid.
     */
    public ValidationResult validate() {
        return null;
    }

    /**
     * A new instance of the same class holding the same values, made by writing and reading back.
     */
    public ElementSettings copy() {
        try {
            Constructor<? extends ElementSettings> constructor = getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            ElementSettings copy = constructor.newInstance();
            Element e = new Element("settings");
            write(e);
            copy.read(e);
            return copy;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void addChangeListener(ModifiedListener listener) {
        modifiedSupport.addListener(listener);
    }

    @Override
    public void removeChangeListener(ModifiedListener listener) {
        modifiedSupport.removeListener(listener);
    }

    protected void fireStringChange(String attribute, String oldValue, String newValue) {
        fireChange(oldValue, newValue);
    }

    protected void fireIntChange(String attribute, int oldValue, int newValue) {
        fireChange(oldValue, newValue);
    }

    protected void fireBooleanChange(String attribute, boolean oldValue, boolean newValue) {
        fireChange(oldValue, newValue);
    }

    protected void fireEnumChange(String attribute, Enum<?> oldValue, Enum<?> newValue) {
        fireChange(oldValue, newValue);
    }

    private void fireChange(Object oldValue, Object newValue) {
        if (!Objects.equals(oldValue, newValue)) {
            modifiedSupport.fireModified();
        }
    }

    public static void appendChild(Element child, Element parent) {
        parent.addContent(child);
    }

    public static void writeString(Element e, String attribute, String value, String defaultValue) {
        if (value != null && !value.equals(defaultValue)) {
            e.setAttribute(attribute, value);
        }
    }

    public static void writeInt(Element e, String attribute, int value, int defaultValue) {
        if (value != defaultValue) {
            e.setAttribute(attribute, String.valueOf(value));
        }
    }

    public static void writeBoolean(Element e, String attribute, boolean value, boolean defaultValue) {
        if (value != defaultValue) {
            e.setAttribute(attribute, String.valueOf(value));
        }
    }

    public static void writeEnum(Element e, String attribute, Enum<?> value, Enum<?> defaultValue) {
        if (value != null && value != defaultValue) {
            e.setAttribute(attribute, keyOf(value));
        }
    }

    public static String readString(Element e, String attribute, String defaultValue) {
        String value = e.getAttributeValue(attribute);
        return value != null ? value : defaultValue;
    }

    public static int readInt(Element e, String attribute, int defaultValue) {
        String value = e.getAttributeValue(attribute);
        try {
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static boolean readBoolean(Element e, String attribute, boolean defaultValue) {
        String value = e.getAttributeValue(attribute);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    /**
     * The constant of the default's type whose key is stored; the default if none matches.
     */
    public static Enum<?> readEnum(Element e, String attribute, Enum<?> defaultValue) {
        String value = e.getAttributeValue(attribute);
        if (value == null || defaultValue == null) {
            return defaultValue;
        }
        Enum<?>[] constants = defaultValue instanceof OptionSet ? ((OptionSet) defaultValue).getConstants()
                : defaultValue.getDeclaringClass().getEnumConstants();
        for (Enum<?> constant : constants) {
            if (keyOf(constant).equals(value)) {
                return constant;
            }
        }
        return defaultValue;
    }

    private static String keyOf(Enum<?> value) {
        return value instanceof OptionSet ? ((OptionSet) value).getKey() : value.name();
    }
}
