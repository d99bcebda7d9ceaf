/*
 * Decodes the input as UTF-8 text, swaps two fixed colour codes for two others, and encodes the
 * result back as UTF-8.
 */
package com.torrenex.web.servlet;

import java.nio.charset.StandardCharsets;

public class ColorReplacer implements ByteTransform {

    @Override public byte[] transform(byte[] input) {
        return new String(input, StandardCharsets.UTF_8)
                .replace("#505050", "#CED1D2")
                .replace("#F16324", "#C45A2B")
                .getBytes(StandardCharsets.UTF_8);
    }
}
