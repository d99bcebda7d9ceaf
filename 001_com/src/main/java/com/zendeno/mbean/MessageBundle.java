/*
 * Singleton message bundle bound to the resource bundle named by BUNDLE_NAME. Every static
 * accessor delegates to the single INSTANCE and its inherited formatting or lookup methods.
 */
package com.zendeno.mbean;

import com.welneria.framework.i18n.AbstractMessageBundle;
import com.welneria.framework.i18n.Description;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class MessageBundle extends AbstractMessageBundle {

  public static final String BUNDLE_NAME = "com.zendeno.mbean.messages.MBean";

  /**
   * Created eagerly when the class loads; the private constructor prevents any other instance.
   */
  private static final MessageBundle INSTANCE = new MessageBundle();

  private MessageBundle() {
  }

  @Override
  protected String getBundleName() {
    return BUNDLE_NAME;
  }

  @NotNull
  public static AbstractMessageBundle getInstance() {
    return INSTANCE;
  }


  @NotNull
  public static String getMessage(@NotNull @PropertyKey(resourceBundle = BUNDLE_NAME) String key, Object... params) {
    return INSTANCE.formatMessage(key, params);
  }

  @NotNull
  public static String getDescription(@NotNull @PropertyKey(resourceBundle = BUNDLE_NAME) String key, Object... params) {
    return INSTANCE.formatDescription(key, params);
  }

  @NotNull
  public static String getTip(@NotNull @PropertyKey(resourceBundle = BUNDLE_NAME) String key, Object... params) {
    return INSTANCE.formatTip(key, params);
  }

  @Description
  @NotNull
  public static String getNamedMessage(@NotNull String namedBundleName, @Description @NotNull String key) {
    return INSTANCE.lookupNamedMessage(namedBundleName, key);
  }

  @NotNull
  public static AbstractMessageBundle.MessageInfo getNamedMessageInfo(@NotNull String namedBundleName, @Description @NotNull String key) {
    return INSTANCE.lookupNamedMessageInfo(namedBundleName, key);
  }

  @NotNull
  public static String getNamedText(@NotNull String namedBundleName, @NotNull String key) {
    return INSTANCE.lookupNamedText(namedBundleName, key);
  }

  @NotNull
  public static AbstractMessageBundle.Detail getNamedDetail(@NotNull String namedBundleName, @NotNull String key) {
    return INSTANCE.lookupNamedDetail(namedBundleName, key);
  }
}
