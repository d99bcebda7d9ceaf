/*
 * A Vaadin field that wraps a plain text input, which a browser-side connector turns into an
 * international phone input. Options come from the bean properties through buildOptions. They are
 * sent as a JSON object when the field is attached or when refreshComponent is called, and the
 * client widget is destroyed on detach. Each "iti-change" event from the browser carries the typed
 * number, its validity, an error code, the country and the dial code. onItiChange stores these
 * values, sets the invalid state and error message, and publishes the number as the field value
 * only when it is valid.
 */
package org.vaadin.addons.vaadinintltelinput;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;
import com.vaadin.flow.component.html.Input;
import com.vaadin.flow.dom.DomEvent;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.JsonNode;

/**
 * Lombok adds a getter and setter for each property below, and the setters only store the field.
 * Changes made after attach reach the browser only through refreshComponent or a new attach.
 */
@Slf4j
@Getter
@Setter
@NpmPackage(value = "intl-tel-input", version = "29.1.2")
@JsModule("./intl-tel-input-connector.js")
public class IntlTelInputField extends CustomField<String> {

  /**
   * String values offered for countrySelectorMode. buildOptions forwards the chosen string
   * unchanged.
   */
  public static List<String> COUNTRY_SELECTOR_MODE = List.of("DROPDOWN", "FULLSCREEN", "AUTO", "OFF");

  @SuppressWarnings("java:S1192")
  public static List<String> NUMBER_DISPLAY_FORMAT = List.of("E164", "INTERNATIONAL", "NATIONAL");

  public static List<String> PLACEHOLDER_NUMBER_POLICY = List.of("POLITE", "AGGRESSIVE", "OFF");

  /**
   * String values used by placeholderNumberType and allowedNumberTypes, which are sent to the
   * client as given.
   */
  public static List<String> NUMBER_TYPES =
      List.of(
          "FIXED_LINE",
          "MOBILE",
          "FIXED_LINE_OR_MOBILE",
          "TOLL_FREE",
          "PREMIUM_RATE",
          "SHARED_COST",
          "VOIP",
          "PERSONAL_NUMBER",
          "PAGER",
          "UAN",
          "VOICEMAIL",
          "UNKNOWN");

  /**
   * The inner input that the connector takes over. It has no getter, so callers cannot reach it
   * directly.
   */
  @Getter(AccessLevel.NONE)
  private final Input textField = new Input();

  private boolean countrySearch = true;

  private String countrySelectorMode = "AUTO";

  private boolean matchDropdownWidth = true;

  private boolean separateDialCode = true;

  private boolean showFlags = true;

  private List<String> countryOrder = List.of();

  private String initialCountry = "";

  private List<String> excludeCountries = List.of();

  private List<String> onlyCountries = List.of();

  private boolean formatAsYouType = true;

  private String numberDisplayFormat = "INTERNATIONAL";

  private boolean strictMode = true;

  private boolean strictRejectAnimation = true;

  private String customPlaceholder = "";

  private String placeholderNumberPolicy = "POLITE";

  private String placeholderNumberType = "MOBILE";

  private List<String> allowedNumberTypes = List.of("MOBILE", "FIXED_LINE");

  private boolean allowNumberExtensions = false;

  private boolean allowPhonewords = false;

  private String languageCode = "en";

  /**
   * Client-reported state with no setter, written only by onItiChange. It stays false or null
   * until the first event arrives.
   */
  @Setter(AccessLevel.NONE)
  private boolean phoneNumberValid = false;

  @Setter(AccessLevel.NONE)
  private String selectedCountryIso2;

  @Setter(AccessLevel.NONE)
  private String dialCode;

  @Setter(AccessLevel.NONE)
  private String number;

  /**
   * Set by each event and passed to setErrorMessage, so a value set through the setter lasts only
   * until the next event.
   */
  private String errorCodeMessage = "";

  private IntlTelInputI18n i18n;

  /**
   * Same as the label constructor with null, so no label is set.
   */
  public IntlTelInputField() {

    this(null);
  }

  @SuppressWarnings("java:S2177")
  public IntlTelInputField(String label) {

    // The default messages are built through getTranslation, so they follow the locale in effect
    // when the field is created.
    setI18n(createDefaultI18n());
    if (label != null) {
      setLabel(label);
    }

    textField.setWidthFull();
    add(textField);

    // The addEventData expressions become the keys of the event data object, and onItiChange reads
    // those same literal strings back.
    textField
        .getElement()
        .addEventListener("iti-change", this::onItiChange)
        .addEventData("event.detail.number")
        .addEventData("event.detail.isValid")
        .addEventData("event.detail.errorCode")
        .addEventData("event.detail.countryIso2")
        .addEventData("event.detail.dialCode");
  }

  /**
   * Reading value sent from client browser and validation result.
   *
   * @param event DomEvent event data
   */
  private void onItiChange(DomEvent event) {
    // The data object's field names are the whole expression strings, such as
    // "event.detail.number". hasNonNull therefore looks up one key, not a nested path.
    JsonNode data = tools.jackson.databind.json.JsonMapper.shared().readTree(event.getEventData().toJson());
    log.info(data.toPrettyString());
    // Getting the field value
    this.number =
        data.hasNonNull("event.detail.number") ? data.get("event.detail.number").asString() : "";
    // Computing validator
    this.phoneNumberValid =
        data.hasNonNull("event.detail.isValid") && data.get("event.detail.isValid").asBoolean();

    // A missing or JSON-null country or dial code is stored as null, while a missing number
    // becomes the empty string.
    this.selectedCountryIso2 =
        data.hasNonNull("event.detail.countryIso2")
            ? data.get("event.detail.countryIso2").asString()
            : null;
    this.dialCode =
        data.hasNonNull("event.detail.dialCode")
            ? data.get("event.detail.dialCode").asString()
            : null;
    String errorCode =
        data.hasNonNull("event.detail.errorCode")
            ? data.get("event.detail.errorCode").asString()
            : null;
    log.info("{} {} {}", phoneNumberValid, errorCode, !phoneNumberValid && !this.number.isEmpty());
    // The message is reset first, so an empty optional field clears any earlier error. Example:
    // number "" with no required indicator leaves the message "" and the field valid.
    this.errorCodeMessage = "";
    // Example: a non-empty number with isValid false and errorCode "TOO_SHORT" takes the too-short
    // message.
    if (!this.number.isEmpty() && !phoneNumberValid) {
      log.info("Avant ErreurCodeMessage =" + this.errorCodeMessage);
      this.errorCodeMessage = resolveErrorMessageFromCode(errorCode);
      log.info("Après ErreurCodeMessage =" + this.errorCodeMessage);
    } else if (this.number.isEmpty()) {
      // An empty required field gets the required message and is marked invalid below.
      if (this.isRequiredIndicatorVisible()) {
        this.errorCodeMessage = getI18n().getMessageRequired();
      }
    }
    log.info("ErreurCodeMessage =" + this.errorCodeMessage);

    // The same two cases as the message branches, so the invalid flag and the message stay in
    // step.
    boolean isInvalid =
        ((!this.number.isEmpty() && !phoneNumberValid)
            || (this.number.isEmpty() && this.isRequiredIndicatorVisible()));
    super.setInvalid(isInvalid);
    // After this, updateValue sends the raw number through the normal CustomField value path. The
    // next setModelValue then replaces it with "" when the number is not valid, so getValue holds
    // only valid numbers.
    super.setErrorMessage(this.errorCodeMessage);

    // set component value update
    // we need to keep Vaadin Workflow
    this.updateValue();

    // now set model value
    setModelValue(this.phoneNumberValid ? this.number : "", true);
  }

  /**
   * Maps the client error code to an i18n message.
   */
  private String resolveErrorMessageFromCode(String errorCode) {
    String error = "";
    // A null code is turned into "" so the switch does not fail on null and goes to default
    // instead.
    switch (errorCode == null ? "" : errorCode) {
      case "INVALID_COUNTRY_CODE":
        error = getI18n().getMessageInvalidCountryCode();
        break;
      case "TOO_SHORT":
        error = getI18n().getMessageTooShort();
        break;
      case "TOO_LONG":
        error = getI18n().getMessageTooLong();
        break;
      case "INVALID_LENGTH":
        error = getI18n().getMessageInvalidLength();
        break;
      // NOT_A_NUMBER, any unlisted code and null all share the invalid-number message.
      case "NOT_A_NUMBER":
      default:
        error = getI18n().getMessageInvalidNumber();
    }
    return error;
  }

  /**
   * Generate model text value.
   *
   * @return text content of the field
   */
  @Override
  protected String generateModelValue() {
    // Returns the raw last reported number whether or not it was valid, which is why onItiChange
    // overrides the model value afterwards.
    return number;
  }

  /**
   * Update field text value.
   *
   * @param newPresentationValue text content
   */
  @Override
  protected void setPresentationValue(String newPresentationValue) {
    // A null value is shown as an empty input.
    textField.setValue(newPresentationValue == null ? "" : newPresentationValue);
  }

  @SuppressWarnings("java:S1874")
  @Override
  protected void onAttach(AttachEvent attachEvent) {
    super.onAttach(attachEvent);
    // The options map is written to a JSON string with Jackson, then parsed into an elemental JSON
    // value, so the connector receives an object rather than a string.
    this.getElement()
        .executeJs(
            "window.Vaadin.intlTelInputConnector.initIntlTelInput($0, $1)",
            textField.getElement(),
            elemental.json.Json.parse(tools.jackson.databind.json.JsonMapper.shared().writeValueAsString(buildOptions())));
  }

  @SuppressWarnings("java:S1874")
  @Override
  protected void onDetach(DetachEvent detachEvent) {
    // The client widget is torn down before the superclass detach runs.
    this.getElement()
        .executeJs("window.Vaadin.intlTelInputConnector.destroyIntlTelInput($0)", textField.getElement());

    super.onDetach(detachEvent);
  }

  @SuppressWarnings("java:S1192")
  public Map<String, Object> buildOptions() {
    // Only settings that differ from their defaults are added, so with all defaults the map is
    // empty. LinkedHashMap keeps them in insertion order.
    Map<String, Object> options = new LinkedHashMap<>();
    if (!this.countrySearch) {
      options.put("countrySearch", this.countrySearch);
    }
    if (!"AUTO".equals(this.countrySelectorMode)) {
      options.put("countrySelectorMode", this.countrySelectorMode);
    }
    if (!this.matchDropdownWidth) {
      options.put("matchDropdownWidth", this.matchDropdownWidth);
    }
    if (!this.separateDialCode) {
      options.put("separateDialCode", this.separateDialCode);
    }
    if (!this.showFlags) {
      options.put("showFlags", this.showFlags);
    }
    if (!this.countryOrder.isEmpty()) {
      options.put("countryOrder", this.countryOrder);
    }
    if (!"".equals(this.initialCountry)) {
      options.put("initialCountry", this.initialCountry);
    }

    if (!this.excludeCountries.isEmpty()) {
      options.put("excludeCountries", this.excludeCountries);
    }
    if (!this.onlyCountries.isEmpty()) {
      options.put("onlyCountries", this.onlyCountries);
    }
    if (!this.formatAsYouType) {
      options.put("formatAsYouType", this.formatAsYouType);
    }
    if (!"INTERNATIONAL".equals(this.numberDisplayFormat)) {
      options.put("numberDisplayFormat", this.numberDisplayFormat);
    }

    if (!this.strictMode) {
      options.put("strictMode", this.strictMode);
    }
    if (!this.strictRejectAnimation) {
      options.put("strictRejectAnimation", this.strictRejectAnimation);
    }
    // The default is sent only when it differs as a set. ["FIXED_LINE","MOBILE"] in any order is
    // left out. ["MOBILE"] or ["MOBILE","MOBILE"] is sent, since the size or containsAll check
    // fails.
    if (this.allowedNumberTypes.size() != 2
        || !this.allowedNumberTypes.containsAll(List.of("MOBILE", "FIXED_LINE"))) {
      options.put("allowedNumberTypes", this.allowedNumberTypes);
    }
    if (this.allowNumberExtensions) {
      options.put("allowNumberExtensions", this.allowNumberExtensions);
    }
    if (this.allowPhonewords) {
      options.put("allowPhonewords", this.allowPhonewords);
    }
    if (!"".equals(this.customPlaceholder)) {
      options.put("customPlaceholder", this.customPlaceholder);
    }
    if (!"POLITE".equals(this.placeholderNumberPolicy)) {
      options.put("placeholderNumberPolicy", this.placeholderNumberPolicy);
    }
    if (!"MOBILE".equals(this.placeholderNumberType)) {
      options.put("placeholderNumberType", this.placeholderNumberType);
    }
    // A null language code is treated like "en" and left out.
    if (this.languageCode != null && !"en".equals(this.languageCode)) {
      options.put("languageCode", this.languageCode);
    }
    return options;
  }

  /**
   * Calls the connector's init again with freshly built options. Use it after changing properties
   * on an attached field.
   */
  public void refreshComponent() {
    this.getElement()
        .executeJs(
            "window.Vaadin.intlTelInputConnector.initIntlTelInput($0, $1)",
            textField.getElement(),
            elemental.json.Json.parse(tools.jackson.databind.json.JsonMapper.shared().writeValueAsString(buildOptions())));
  }

  /**
   * Replaces any custom messages with ones re-read from the translation keys in the current
   * locale.
   */
  public void setI18nDefault() {
    setI18n(createDefaultI18n());
  }

  private IntlTelInputI18n createDefaultI18n() {
    IntlTelInputI18n i18n = new IntlTelInputI18n();
    i18n.setMessageInvalidNumber(
        getTranslation("intl-tel-input.messages.invalid-number"));
    i18n.setMessageRequired(
        getTranslation("intl-tel-input.messages.required"));
    i18n.setMessageInvalidCountryCode(
        getTranslation("intl-tel-input.messages.invalid-country-code"));
    i18n.setMessageTooShort(
        getTranslation("intl-tel-input.messages.too-short"));
    i18n.setMessageTooLong(
        getTranslation("intl-tel-input.messages.too-long"));
    i18n.setMessageInvalidLength(
        getTranslation("intl-tel-input.messages.invalid-length"));
    return i18n;
  }

  /**
   * Holds the error texts that onItiChange shows. Any of them may be null if set that way.
   */
  @NoArgsConstructor
  @Getter
  @Setter
  @ToString
  public static class IntlTelInputI18n implements Serializable {

    private String messageRequired;

    private String messageInvalidCountryCode;

    private String messageTooShort;

    private String messageTooLong;

    private String messageInvalidLength;

    private String messageInvalidNumber;
  }

  /**
   * Ready-made JavaScript function sources, kept as plain strings.
   */
  public static class Sample implements Serializable {

    /**
     * Replaces each digit of the example number with X, and returns a fixed prompt text when there
     * is no example number.
     */
    public static final String PLACEHOLDER_MASK_DIGITS =
        """
        (number) => number ? number.replace(/\\d/g, 'X')  : 'Saisir un numéro'""";

    /**
     * Prefixes the example number with "Ex: ", or returns an empty placeholder when there is none.
     */
    public static final String PLACEHOLDER_PREFIX_EXAMPLE =
        """
        (number) => number ? 'Ex: ' + number : ''""";
  }
}
