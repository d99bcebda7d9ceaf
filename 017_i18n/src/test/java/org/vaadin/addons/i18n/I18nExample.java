package org.vaadin.addons.i18n;

import java.util.Locale;
import java.util.MissingResourceException;

/** Translations from the bundle i18n/messages (src/test/resources), English base and German. */
public class I18nExample {

    public static void main(String[] args) {
        ResourceI18NProvider provider = new ResourceI18NProvider("i18n/messages");
        System.out.println("provided locales: " + provider.getProvidedLocales());
        for (Locale locale : new Locale[] {Locale.ROOT, Locale.GERMAN, Locale.GERMANY}) {
            System.out.println("[" + locale + "] " + provider.getTranslation("greeting", locale, "Bob")
                    + " / " + provider.getTranslation("progress", locale));
        }
        try {
            new ResourceI18NProvider("i18n/none");
        } catch (MissingResourceException e) {
            System.out.println("unknown bundle: " + e.getMessage());
        }
    }
}
