package com.welneria.framework.ui;

import com.welneria.framework.i18n.AbstractMessageBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * The messages of the desktop framework. All static accessors delegate to INSTANCE.
 */
public class MessageBundle extends AbstractMessageBundle {

    public static final String BUNDLE_NAME = "com.welneria.framework.ui.messages.Framework";

    private static final MessageBundle INSTANCE = new MessageBundle();

    private MessageBundle() {
    }

    @Override
    protected String getBundleName() {
        return BUNDLE_NAME;
    }

    @NotNull
    public static String getMessage(@NotNull @PropertyKey(resourceBundle = BUNDLE_NAME) String key, Object... params) {
        return INSTANCE.formatMessage(key, params);
    }

    /**
     * A longer text whose default the code holds. The bundle may replace it under the key with the
     * suffix {@code .text}, since the plain key may hold a short label.
     */
    @NotNull
    public static String getOrDefault(@NotNull String key, @NotNull String defaultText) {
        String message = INSTANCE.getMessageOrNull(key + ".text");
        return message != null ? message : defaultText;
    }

    /**
     * A pattern to fill in later, found like {@link #getOrDefault}.
     */
    @NotNull
    public static MessageInfo getTemplate(@NotNull String key, @NotNull String defaultPattern) {
        return new MessageInfo(getOrDefault(key, defaultPattern));
    }
}
