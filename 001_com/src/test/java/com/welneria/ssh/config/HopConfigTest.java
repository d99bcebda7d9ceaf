package com.welneria.ssh.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welneria.framework.events.ValidationResult;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class HopConfigTest {

    private static HopConfig hop() {
        HopConfig hop = new HopConfig();
        hop.setHostName("gateway");
        hop.setPort(2222);
        hop.setUserName("admin");
        hop.setAuthType(AuthType.PRIVATE_KEY);
        hop.setKeyFile("/keys/id");
        return hop;
    }

    /** Values differing from their defaults are stored, options under their key; read and copy give an equal hop. */
    @Test
    void settingsAreStoredByKeyAndReadBack() {
        Element e = new Element("entry");
        hop().write(e);

        assertEquals("key", e.getAttributeValue(HopConfig.ATTR_AUTHENTICATION));
        assertEquals("2222", e.getAttributeValue(TunnelConfig.ATTR_PORT));
        HopConfig read = new HopConfig();
        read.read(e);
        assertEquals(hop(), read);
        assertEquals(hop(), hop().copy());

        Element defaults = new Element("entry");
        new HopConfig().write(defaults);
        assertTrue(defaults.getAttributes().isEmpty());
    }

    /** Unknown option keys and unreadable numbers keep the current value. */
    @Test
    void unreadableValuesKeepDefaults() {
        Element e = new Element("entry");
        e.setAttribute(HopConfig.ATTR_AUTHENTICATION, "PRIVATE_KEY");
        e.setAttribute(TunnelConfig.ATTR_PORT, "ssh");

        HopConfig read = new HopConfig();
        read.read(e);

        assertEquals(AuthType.PASSWORD, read.getAuthType());
        assertEquals(HopConfig.DEFAULT_PORT, read.getPort());
    }

    /** The first failed check names its attribute and carries the text from the bundle. */
    @Test
    void validationNamesAttributeWithBundleText() {
        HopConfig hop = hop();
        hop.setKeyFile("");

        ValidationResult result = hop.validate();

        assertEquals(HopConfig.ATTR_KEY_FILE, result.getAttribute());
        assertEquals("Please select a private key file.", result.getMessage());
        assertNull(hop().validate());
    }
}
