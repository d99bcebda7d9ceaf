package com.welneria.framework.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Messages of one resource bundle, named by the subclass, formatted with {@link MessageFormat}.
 * The named lookups read from another bundle given by name. A missing key gives the key itself,
 * except for {@link #getMessageOrNull}.
 */
public abstract class AbstractMessageBundle {

    protected abstract String getBundleName();

    @NotNull
    public String formatMessage(@NotNull String key, Object... params) {
        String message = getMessageOrNull(key, params);
        return message != null ? message : key;
    }

    @Nullable
    public String getMessageOrNull(@NotNull String key, Object... params) {
        String pattern = lookup(getBundleName(), key);
        return pattern != null ? format(pattern, params) : null;
    }

    /**
     * The message wrapped for components that render HTML.
     */
    @NotNull
    public String getHtmlMessage(@NotNull String key, Object... params) {
        return "<html>" + formatMessage(key, params) + "</html>";
    }

    @NotNull
    public String formatDescription(@NotNull String key, Object... params) {
        return formatMessage(key, params);
    }

    @NotNull
    public String formatTip(@NotNull String key, Object... params) {
        return formatMessage(key, params);
    }

    /**
     * The formatted message of {@code key} in the bundle {@code bundleName}.
     */
    @NotNull
    public String lookupNamedMessage(@NotNull String bundleName, @NotNull String key) {
        return lookupNamedMessageInfo(bundleName, key).format();
    }

    /**
     * The unformatted text of {@code key} in the bundle {@code bundleName}.
     */
    @NotNull
    public String lookupNamedText(@NotNull String bundleName, @NotNull String key) {
        return lookupNamedDetail(bundleName, key).getText();
    }

    @NotNull
    public MessageInfo lookupNamedMessageInfo(@NotNull String bundleName, @NotNull String key) {
        return new MessageInfo(lookupNamedText(bundleName, key));
    }

    @NotNull
    public Detail lookupNamedDetail(@NotNull String bundleName, @NotNull String key) {
        String text = lookup(bundleName, key);
        return new Detail(bundleName, key, text != null ? text : key);
    }

    @Nullable
    private String lookup(String bundleName, String key) {
        try {
            return ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), getClass().getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    private static String format(String pattern, Object... params) {
        return params == null || params.length == 0 ? pattern : MessageFormat.format(pattern, params);
    }

    /**
     * A message pattern that is filled in later.
     */
    public static class MessageInfo {
        private final String pattern;

        public MessageInfo(String pattern) {
            this.pattern = pattern;
        }

        public String format(Object... params) {
            return AbstractMessageBundle.format(pattern, params);
        }
    }

    /**
     * A text with the bundle and key it was read from.
     */
    public static class Detail {
        private final String bundleName;
        private final String key;
        private final String text;

        public Detail(String bundleName, String key, String text) {
            this.bundleName = bundleName;
            this.key = key;
            this.text = text;
        }

        public String getBundleName() {
            return bundleName;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }
}
