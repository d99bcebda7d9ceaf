/*
 * Serves Vaadin translations from one Java resource bundle. The constructor checks each locale the
 * JVM reports, once, to fix the list of provided locales. Each getTranslation call looks the key
 * up in the bundle and sends the raw string through the formatter only when parameters are given.
 */
package org.vaadin.addons.i18n;

import com.vaadin.flow.i18n.I18NProvider;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

public class ResourceI18NProvider implements I18NProvider {

    private final String bundleName;
    private final List<Locale> locales;
    private final Formatter formatter;

    private static class DefaultFormatter implements Formatter {
        @Override
        public String format(String template, Object[] params) {
            // String.format uses %-style specifiers, so templates need placeholders such as %s,
            // not {0}.
            return String.format(template, params);
        }

        @Override
        public String format(String template, Locale locale, Object[] params) {
            return String.format(locale, template, params);
        }
    }

    public interface Formatter {
        String format(String key, Object[] params);
        String format(String key, Locale locale, Object[] params);
    }

    public ResourceI18NProvider(String bundleName) {
        this(bundleName, new DefaultFormatter());
    }

    public ResourceI18NProvider(String bundleName, Formatter formatter) {
        this.bundleName = Objects.requireNonNull(bundleName);
        // Keep only locales for which the bundle resolves to that exact locale
        this.locales = Arrays.stream(Locale.getAvailableLocales())
                .filter(locale -> {
                    ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
                    // When no exact bundle exists, lookup falls back, so fr_CA can load the fr
                    // bundle, whose locale differs and is therefore excluded.
                    return bundle != null && locale.equals(bundle.getLocale());
                }).collect(Collectors.toList());
        this.formatter = formatter;
    }

    @Override
    public List<Locale> getProvidedLocales() {
        return this.locales;
    }

    public String getTranslation(String key, Object... params) {
        // Lookup uses the JVM default locale, and getString throws MissingResourceException for an
        // unknown key.
        String value = ResourceBundle.getBundle(bundleName).getString(key);
        // With no parameters the text is returned as is, so a literal % never reaches the
        // formatter.
        if (params != null && params.length != 0) {
            return formatter.format(value, params);
        }
        return value;
    }

    @Override
    public String getTranslation(String key, Locale locale, Object... params) {
        String value = ResourceBundle.getBundle(bundleName, locale).getString(key);
        if (params !=null && params.length != 0) {
            return formatter.format(value, locale, params);
        }
        return value;
    }
}
