package com.torrenex.core.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PasswordUtilTest {

    @Test
    void onlyTheHashedPasswordMatches() {
        String hash = PasswordUtil.hash("secret");
        assertTrue(PasswordUtil.matches("secret", hash));
        assertFalse(PasswordUtil.matches("Secret", hash));
        assertNotEquals(hash, PasswordUtil.hash("secret"));
        assertFalse(PasswordUtil.matches("secret", null));
        assertFalse(PasswordUtil.matches("secret", "not a hash"));
    }
}
