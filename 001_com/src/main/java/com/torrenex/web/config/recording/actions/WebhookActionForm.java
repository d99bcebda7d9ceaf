/*
 * Builds a Vaadin editor for a webhook action, binding each input to a getter and setter pair on
 * the action and attaching validators to the URL, headers, form data, JSON and timeout inputs. The
 * request method and body content type selects decide which body inputs are shown.
 * updateFieldVisibility reads both selects, so it runs after each refresh and on user-made
 * selection changes. createFields must run before either, since it stores the select and text area
 * references that the visibility logic uses.
 */
package com.torrenex.web.config.recording.actions;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.torrenex.data.config.triggers.actions.BodyContentType;
import com.torrenex.data.config.triggers.actions.HttpRequestMethod;
import com.torrenex.data.config.triggers.actions.KeyValuePairHelper;
import com.torrenex.data.config.triggers.actions.WebhookAction;
import com.torrenex.vaadin.IntegerField;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.HtmlLabel;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueContext;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.event.selection.SingleSelectionEvent;
import com.vaadin.event.selection.SingleSelectionListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * Form for editing a {@link WebhookAction}.
 */
public class WebhookActionForm extends ActionForm<WebhookAction> {
	/**
	 * Property ids passed to the create helpers as the identifier of each input.
	 */
	public static final String URL = "url";
	public static final String HEADERS = "headers";
	public static final String HTTP_REQUEST_METHOD = "httpRequestMethod";
	public static final String BODY_CONTENT_TYPE = "bodyContentType";
	public static final String FORM_DATA = "formData";
	public static final String JSON = "json";
	public static final String TIMEOUT = "timeout";
	public static final String ACCEPT_ALL_CERTIFICATES = "acceptAllCertificates";

	/**
	 * Appended to the help labels of the headers, form data and JSON inputs.
	 */
	private static final String TRIGGER_HELP_TEXT = "<br><br>You can use the character sequence <tt>@TRIGGER@ to insert text that describes the VM that caused the trigger to fire.";

    /**
     * Held as fields because updateFieldVisibility reads and shows or hides them after creation.
     */
    private EnumShortNameSelect<HttpRequestMethod> httpRequestMethodField;
    private EnumShortNameSelect<BodyContentType> bodyContentTypeField;
	private TextArea formDataField;
	private TextArea jsonField;

    @Override
    protected void createFields() {
        // The assignments inside the bindField calls below store references for later visibility
        // updates.
        bindField(createUrlField(), WebhookAction::getUrl, WebhookAction::setUrl);
        bindField(httpRequestMethodField = createHttpRequestMethodField(), WebhookAction::getHttpRequestMethod, WebhookAction::setHttpRequestMethod);
        bindField(createHeadersField(), WebhookAction::getHeaders, WebhookAction::setHeaders);
        bindField(bodyContentTypeField = createBodyContentTypeField(), WebhookAction::getBodyContentType, WebhookAction::setBodyContentType);
        bindField(formDataField = createFormDataField(), WebhookAction::getFormData, WebhookAction::setFormData);
        bindField(jsonField = createJsonField(), WebhookAction::getJson, WebhookAction::setJson);
        // The converter turns the entered text into an integer, and the range validator then
        // rejects anything below 1, so 0 fails and 1 passes.
        bindField(createTimeoutField(), WebhookAction::getTimeout, WebhookAction::setTimeout, IntegerField.INTEGER_CONVERTER, 
			new IntegerRangeValidator("The timeout must be greater than zero", 1, Integer.MAX_VALUE));
        bindField(createAcceptAllCertificatesField(), WebhookAction::isAcceptAllCertificates, WebhookAction::setAcceptAllCertificates);
    }


	@Override
    protected void refresh() {
        // Visibility is recomputed after the base refresh, so it follows the select values as they
        // stand once that returns.
        super.refresh();
        updateFieldVisibility();
    }


	@NotNull
	private TextField createUrlField() {
		// The intersection cast makes the lambda Serializable, as Vaadin components and their
		// validators may be serialized with the session.
		return createTextField(URL, "URL", "Please enter a URL", (Validator<String> & Serializable) (value, context) -> validateUrl(value, context));
	}


	private EnumShortNameSelect<HttpRequestMethod> createHttpRequestMethodField() {
		EnumShortNameSelect<HttpRequestMethod> field = createEnumField(HTTP_REQUEST_METHOD, "HTTP request method", HttpRequestMethod.class);
		// Programmatic selection changes also reach this listener, but the handler ignores them.
		field.addSelectionListener((SingleSelectionListener & Serializable) this::onHttpRequestMethodChanged);
		return field;
	}


	private TextArea createHeadersField() {
		TextArea field = createTextArea(HEADERS, "Headers", null, (Validator<String> & Serializable) (value, context) -> validateHeaders(value, context));
		// The help label is attached to the headers input.
		addAssociated(field, new HtmlLabel("Headers are of the form <tt>key=value</tt>, one header per line." + TRIGGER_HELP_TEXT));
		return field;
	}


	private EnumShortNameSelect<BodyContentType> createBodyContentTypeField() {
		EnumShortNameSelect<BodyContentType> field = createEnumField(BODY_CONTENT_TYPE, "Body content type", BodyContentType.class);
		field.addSelectionListener((SingleSelectionListener & Serializable) this::onBodyContentTypeChanged);
		return field;
	}


	private TextArea createFormDataField() {
		TextArea field = createTextArea(FORM_DATA, "Form data", null, (Validator<String> & Serializable) (value, context) -> validateFormData(value, context));
		addAssociated(field, new HtmlLabel("For form data, add unencoded parameters in the form <tt>key=value</tt>, one header per line." + TRIGGER_HELP_TEXT));
		return field;
	}


	private TextArea createJsonField() {
		TextArea field = createTextArea(JSON, "JSON", null, (Validator<String> & Serializable) (value, context) -> validateJson(value, context));
		addAssociated(field, new HtmlLabel("Enter a JSON string that will be transmitted in the request body." + TRIGGER_HELP_TEXT));
		return field;
	}


	private IntegerField createTimeoutField() {
		// The associated label shows the unit, seconds, beside the input.
		IntegerField field = createIntegerField(TIMEOUT, "Timeout", 4, "Please enter a timeout", null);
		addAssociated(field, new Label("seconds"));
		return field;
	}


	private CheckBox createAcceptAllCertificatesField() {
		return createCheckBox(ACCEPT_ALL_CERTIFICATES, "Accept all SLL certificates");
	}


	private void updateFieldVisibility() {
    	// When the selected method reports no form data body, the content type is treated as
    	// FORM_DATA. The content type select is then hidden, the form data area is shown and the
    	// JSON area is hidden. When the method does report a body, the selected content type picks
    	// either the form data area or the JSON area.
    	boolean requestMethodHasBody = httpRequestMethodField.getValue().isBodyFormData();
		BodyContentType bodyContentType = requestMethodHasBody ? bodyContentTypeField.getValue() : BodyContentType.FORM_DATA;
        setFieldVisible(bodyContentTypeField, requestMethodHasBody);
        setFieldVisible(formDataField, bodyContentType == BodyContentType.FORM_DATA);
        setFieldVisible(jsonField, bodyContentType == BodyContentType.JSON);
    }


	/**
	 * Gson parses the text into a generic Object, and a syntax error yields false. Objects, arrays
	 * and numbers pass, but a top-level quoted literal such as "abc" parses to a String and is
	 * rejected.
	 */
	private boolean isValidJson(String json) {
		Gson gson = new Gson();
		try {
			gson.fromJson(json, Object.class);
			// a bare JSON string literal is not accepted as a JSON expression
			return !(gson.fromJson(json, Object.class) instanceof String);
		} catch (JsonSyntaxException ex) {
			return false;
		}
	}


	private void onBodyContentTypeChanged(SingleSelectionEvent event) {
    	// Only user actions trigger an update here, because programmatic value sets during refresh
    	// are handled by refresh itself.
    	if (event.isUserOriginated()) {
			updateFieldVisibility();
		}
	}


	private void onHttpRequestMethodChanged(SingleSelectionEvent event) {
		if (event.isUserOriginated()) {
			updateFieldVisibility();
		}
	}


	/**
	 * The java.net.URL constructor throws MalformedURLException when there is no protocol or the
	 * protocol is unknown, so a value without a scheme is rejected.
	 */
	private static ValidationResult validateUrl(String url, ValueContext context) {
		try {
			new URL(url);
			return ValidationResult.ok();
		} catch (MalformedURLException ex) {
			return ValidationResult.error("The URL is not valid");
		}
	}

	/**
	 * Uses the same key=value line rule as the headers input.
	 */
	private static ValidationResult validateFormData(String formData, ValueContext context) {
		return KeyValuePairHelper.isKeyValuePairs(formData) ?
				ValidationResult.ok() :
				ValidationResult.error("Form data must be of the form key=value, one key-value pair per line.");
	}


	private static ValidationResult validateHeaders(String headers, ValueContext context) {
		return KeyValuePairHelper.isKeyValuePairs(headers) ?
				ValidationResult.ok() :
				ValidationResult.error("Headers must be of the form key=value, one key-value pair per line.");
	}


	/**
	 * Unlike the other validators, this one is an instance method because isValidJson is not
	 * static.
	 */
	private ValidationResult validateJson(String json, ValueContext context) {
		return isValidJson(json) ? ValidationResult.ok() : ValidationResult.error("Not a valid JSON expression");
	}
}
