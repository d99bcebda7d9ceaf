package com.torrenex.core.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible obfuscation of stored credentials, so that they are not kept in plain text in
 * configuration data. Obfuscated values carry a prefix; other values pass deobfuscate unchanged.
 */
public class Obfuscator {
    private static final String PREFIX = "obf:";
    private static final byte[] KEY = "torrenex-config".getBytes(StandardCharsets.US_ASCII);

    private Obfuscator() {
    }

    public static String obfuscate(String value) {
        if (value == null || value.startsWith(PREFIX)) {
            return value;
        }
        return PREFIX + Base64.getEncoder().encodeToString(xor(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String deobfuscate(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        return new String(xor(Base64.getDecoder().decode(value.substring(PREFIX.length()))), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= KEY[i % KEY.length];
        }
        return bytes;
    }
}
