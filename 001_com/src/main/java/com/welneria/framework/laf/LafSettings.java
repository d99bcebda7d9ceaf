/*
 * Defines the look-and-feel and UI font preferences, with default methods that write them into a
 * JDOM element and read them back through ElementSettings under the four key constants.
 */
package com.welneria.framework.laf;

import com.welneria.framework.events.ElementSettings;

import org.jdom2.Element;
import org.jetbrains.annotations.NotNull;

public interface LafSettings {

    /**
     * These defaults are passed to the ElementSettings writers alongside each current value.
     */
    static final LookAndFeelType defaultLookAndFeel = LookAndFeelType.AUTO;
    static final boolean defaultOverrideFont = false;
    static final String defaultFontFace = "Dialog";
    static final int defaultFontSize = 12;
    
    static final String LAF_KEY = "lookAndFeel";
    static final String OVERRIDE_UI_FONT_KEY = "overrideUiFont";
    static final String UI_FONT_FACE_KEY = "uiFontFace";
    static final String UI_FONT_SIZE_KEY = "uiFontSize";
    
    /**
     * @return the lookAndFeel
     */
    @NotNull
    LookAndFeelType getLookAndFeel();

    /**
     * @param lookAndFeel the lookAndFeel to set
     */
    void setLookAndFeel(@NotNull LookAndFeelType lookAndFeel);

    /**
     * @return the overrideUiFont
     */
    boolean isOverrideUiFont();

    /**
     * @param overrideUiFont the overrideUiFont to set
     */
    void setOverrideUiFont(boolean overrideUiFont);

    /**
     * @return the uiFontFace
     */
    @NotNull
    String getUiFontFace();

    /**
     * @param uiFontFace the uiFontFace to set
     */
    void setUiFontFace(@NotNull String uiFontFace);

    /**
     * @return the uiFontSize
     */
    int getUiFontSize();

    /**
     * @param uiFontSize the uiFontSize to set
     */
    void setUiFontSize(int uiFontSize);
    
    default void saveLafProperties(Element parent) {        
        ElementSettings.writeEnum(parent, LAF_KEY, getLookAndFeel(), defaultLookAndFeel);
        ElementSettings.writeBoolean(parent, OVERRIDE_UI_FONT_KEY, isOverrideUiFont(), defaultOverrideFont);
        // Face and size are written only while font override is on; when it is off they are left
        // out of the element.
        if (isOverrideUiFont()) {
            ElementSettings.writeString(parent, UI_FONT_FACE_KEY, getUiFontFace(), defaultFontFace);
            ElementSettings.writeInt(parent, UI_FONT_SIZE_KEY, getUiFontSize(), defaultFontSize);
        }
    }
    
    default void readLafProperties(Element parent) {
        // Each read passes the property's current value as the default, so a key missing from the
        // element leaves that property unchanged.
        setLookAndFeel((LookAndFeelType) ElementSettings.readEnum(parent, LAF_KEY, getLookAndFeel()));
        setOverrideUiFont(ElementSettings.readBoolean(parent, OVERRIDE_UI_FONT_KEY, isOverrideUiFont()));
        // Face and size are read whatever the override flag says; if override was off at save
        // time, the element lacks them and the current values stay.
        setUiFontFace(ElementSettings.readString(parent, UI_FONT_FACE_KEY, getUiFontFace()));
        setUiFontSize(ElementSettings.readInt(parent, UI_FONT_SIZE_KEY, getUiFontSize()));
    }
}
