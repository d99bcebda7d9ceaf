package org.vaadin.addons.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;

class ResourceI18NProviderTest {

    private final ResourceI18NProvider provider = new ResourceI18NProvider("i18n/messages");

    @Test
    void providesOnlyLocalesWithTheirOwnBundle() {
        assertTrue(provider.getProvidedLocales().contains(Locale.GERMAN));
        assertTrue(provider.getProvidedLocales().stream().noneMatch(l -> l.equals(Locale.GERMANY)));
    }

    @Test
    void translatesWithAndWithoutParameters() {
        assertEquals("Hallo Bob", provider.getTranslation("greeting", Locale.GERMAN, "Bob"));
        assertEquals("100% fertig", provider.getTranslation("progress", Locale.GERMAN));
        assertEquals("100% done", provider.getTranslation("progress", Locale.ROOT, (Object[]) null));
        assertThrows(MissingResourceException.class, () -> provider.getTranslation("missing", Locale.GERMAN));
    }
}
