package com.welneria.framework.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NameFormatterTest {

    /** Names go into HTML labels and cells: markup is escaped, line breaks and spaces kept on request. */
    @Test
    void namesAreEscapedForHtml() {
        String name = "<a href='x'> & \"b\"\nc d";
        assertEquals("&lt;a href=&#39;x&#39;&gt; &amp; &quot;b&quot;\nc d", NameFormatter.formatName(name, false));
        assertEquals("&lt;a&nbsp;href=&#39;x&#39;&gt;&nbsp;&amp;&nbsp;&quot;b&quot;<br>c&nbsp;d",
                NameFormatter.formatName(name, true, true));
        assertEquals("", NameFormatter.format(null));
    }
}
