package com.torrenex.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DescriptorFormatterTest {

    @Test
    void formatsParametersOfMethodDescriptors() {
        assertEquals("java.lang.Thread, int[ ]", DescriptorFormatter.format("(Ljava/lang/Thread;[I)V"));
        assertEquals("java.lang.String[][], long", DescriptorFormatter.format("([[Ljava/lang/String;J)Z", false));
        assertEquals("()", DescriptorFormatter.formatParameters("()V"));
    }
}
