/*
 * Lists the look-and-feel choices the app offers. Each carries a localized display name, a short
 * key, the IntelliJ LAF class to install (none for AUTO) and an optional description. As a
 * KeyedOption and OptionSet it gives option-handling code its key, description and constant list.
 * getAvailableTypes picks the set offered on the current platform.
 */
package com.welneria.framework.laf;

import com.welneria.framework.ui.MessageBundle;
import com.welneria.framework.events.KeyedOption;
import com.welneria.framework.events.OptionSet;
import com.install4j.api.Util;

import java.util.EnumSet;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

import com.welneria.framework.i18n.Description;

/**
 * The options for the look and feel of the app.
 */
public enum LookAndFeelType implements KeyedOption, OptionSet {

    /**
     * AUTO has no LAF class, and its description is looked up under the same message key as its
     * display name, falling back to the English sentence given here; LIGHT and DARCULA have no
     * description.
     */
    AUTO(MessageBundle.getMessage("look.and.feel.type.auto"), "auto", null, MessageBundle.getOrDefault("look.and.feel.type.auto", "Depending on the system look and feel, either the light or the dark theme is selected automatically.")),
    LIGHT(MessageBundle.getMessage("look.and.feel.type.light"), "light", "com.intellij.ide.ui.laf.IntelliJLaf", null),
    DARCULA(MessageBundle.getMessage("look.and.feel.type.dark"), "dark", "com.intellij.ide.ui.laf.darcula.DarculaLaf", null);

    private static final EnumSet<LookAndFeelType> ALL_TYPES = EnumSet.allOf(LookAndFeelType.class);

    /**
     * Lists the same three constants as ALL_TYPES, so both platform branches yield equal sets.
     */
    private static final EnumSet<LookAndFeelType> SUPPORTED_TYPES = EnumSet.of(AUTO, LIGHT, DARCULA);

    /**
     * Returns only the set of supported types for the platform.
     *
     * @return a set of supported types
     */
    public static EnumSet<LookAndFeelType> getAvailableTypes() {
        // Windows and macOS get ALL_TYPES and every other platform gets SUPPORTED_TYPES; the
        // shared static set itself is returned, so callers must not modify it.
        return Util.isWindows() || Util.isMacOS() ? ALL_TYPES : SUPPORTED_TYPES;
    }

    private String displayName;
    private String key;
    private String lafClassName;

    @Description
    private String description;

    @Override
    public String getDescription() {
        return description;
    }

    LookAndFeelType(@Nls String displayName, String key, String lafClassName, @Description String description) {
        this.displayName = displayName;
        this.key = key;
        this.lafClassName = lafClassName;
        this.description = description;
    }

    @Override
    public String getKey() {
        return key;
    }

    public LookAndFeelType[] getValues() {
        return LookAndFeelType.values();
    }

    @Nullable
    public String getLafClassName() {
        return lafClassName;
    }

    @Override
    public String toString() {
        // Gives the localized display name rather than the constant name; use getKey for the short
        // identifier.
        return displayName;
    }

    @Override
    public Enum[] getConstants() {
        // Returns a fresh array of all constants on each call, through values().
        return getValues();
    }
}
