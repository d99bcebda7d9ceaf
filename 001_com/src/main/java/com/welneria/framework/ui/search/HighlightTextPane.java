package com.welneria.framework.ui.search;

import com.welneria.framework.ui.WrapTextPane;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A read-only text pane in which search matches are marked with {@link #HIGHLIGHT_ATTRIBUTES}.
 */
public class HighlightTextPane extends WrapTextPane {
    public static final AttributeSet HIGHLIGHT_ATTRIBUTES;

    static {
        SimpleAttributeSet as = new SimpleAttributeSet();
        StyleConstants.setBackground(as, new Color(255, 230, 100));
        HIGHLIGHT_ATTRIBUTES = as;
    }

    public HighlightTextPane(boolean wrap) {
        super(wrap);
        setEditable(false);
    }
}
