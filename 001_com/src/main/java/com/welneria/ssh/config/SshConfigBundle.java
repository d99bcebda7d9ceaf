/*
 * Gives static access to one resource bundle's messages through a single private instance, so
 * callers write SshConfigBundle.message(key) instead of handling bundle objects. Each static
 * method delegates straight to a lookup on that instance inherited from AbstractMessageBundle.
 */
package com.welneria.ssh.config;

import com.welneria.framework.i18n.AbstractMessageBundle;
import com.welneria.framework.i18n.Description;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class SshConfigBundle extends AbstractMessageBundle
{
    public static final String BUNDLE_NAME = "com.welneria.ssh.config.messages.SshConfig";
    /**
     * Created eagerly when the class loads. The private constructor keeps it the only instance.
     */
    private static final SshConfigBundle INSTANCE = new SshConfigBundle();

    private SshConfigBundle()
    {
    }

    @Override
    protected String getBundleName()
    {
        return BUNDLE_NAME;
    }

    @NotNull
    public static AbstractMessageBundle bundle()
    {
        return INSTANCE;
    }


    @NotNull
    public static String message(@PropertyKey(resourceBundle = BUNDLE_NAME) @NotNull final String key, final Object... params)
    {
        // The enum labels and validation alerts in this package are all fetched through this
        // method.
        return INSTANCE.formatMessage(key, params);
    }

    @NotNull
    public static String messageOrNull(@PropertyKey(resourceBundle = BUNDLE_NAME) @NotNull final String key, final Object... params)
    {
        return INSTANCE.getMessageOrNull(key, params);
    }

    @NotNull
    public static String messageHtml(@PropertyKey(resourceBundle = BUNDLE_NAME) @NotNull final String key, final Object... params)
    {
        return INSTANCE.getHtmlMessage(key, params);
    }

    @Description
    @NotNull
    public static String messageFor(@NotNull final String source, @Description @NotNull final String key)
    {
        // This method and the three below take a source name as well as the key, and pass both to
        // the named lookups.
        return INSTANCE.lookupNamedMessage(source, key);
    }

    @NotNull
    public static MessageInfo messageFormatter(@NotNull final String source, @Description @NotNull final String key)
    {
        return INSTANCE.lookupNamedMessageInfo(source, key);
    }

    @NotNull
    public static String messageDetail(@NotNull final String source, @NotNull final String key)
    {
        return INSTANCE.lookupNamedText(source, key);
    }

    @NotNull
    public static Detail messageSource(@NotNull final String source, @NotNull final String key)
    {
        return INSTANCE.lookupNamedDetail(source, key);
    }
}
