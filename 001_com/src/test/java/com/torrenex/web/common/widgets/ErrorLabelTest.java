package com.torrenex.web.common.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ErrorLabelTest {

    /** Error texts are shown as HTML, so markup in them is escaped; no text hides the label. */
    @Test
    void errorTextIsEscapedAndEmptyTextHides() {
        ErrorLabel label = new ErrorLabel(ErrorLabel.ErrorStyle.FORM);

        label.setValue("x < 1 & y > \"2\" 'z'");
        assertEquals("x &lt; 1 &amp; y &gt; &quot;2&quot; &#39;z&#39;", label.getValue());
        assertTrue(label.isVisible());

        label.setValue(null);
        assertEquals("", label.getValue());
        assertFalse(label.isVisible());
    }
}
