package com.torrenex.web.config.admin.global;

import com.torrenex.data.config.AuthenticationContainer;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.WizardStep2;
import com.torrenex.web.config.admin.user.PasswordFields;
import com.vaadin.data.HasValue;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Form holder for a {@link AuthenticationContainer}. The bean of the given form must be assignable to {@link AuthenticationContainer}. Take a
 * look at {@link #bind(AbstractForm)} for more information
 * 
 */
public class AuthenticationForm {

	public static final String USER_NAME_PROPERTY = "userName";

	public static final String PASSWORD_PROPERTY = "password";

	public static final String AUTHENTICATE_PROPERTY = "authenticate";

	private CheckBox authenticateBox;

	private TextField userNameField;

	private PasswordField passwordField;

	/**
	 * Set by bind; updateFieldsEnabled expects bind to have been called first.
	 */
	private AbstractForm<? extends AuthenticationContainer, WizardStep2> form;

	/**
	 * Binds the the right properties of the bean of the given form to created components in order to allow editing the data of the container.
	 * The bean of the given form must be assignable to {@link AuthenticationContainer}. Takes no measures to ensure the bean is valid if the
	 * authenticationBox is unchecked.
	 * 
	 * @param form
	 *        the form to bind to
	 */
	public void bind(AbstractForm<? extends AuthenticationContainer, WizardStep2> form) {
		this.form = form;
		form.setEnabled(true);

		authenticateBox = createAuthenticateBox();
		// The checkbox is bound first, so its value-change listener can switch the user name and
		// password fields on and off.
		form.bindField(authenticateBox, AuthenticationContainer::isAuthenticate, (container, value) -> container.setAuthenticate(value));
		form.addSpacer();
		userNameField = createUserNameField();
		form.bindField(userNameField, AuthenticationContainer::getUserName, (container, value) -> container.setUserName(value));
		passwordField = createPasswordField();
		form.bindField(passwordField, AuthenticationContainer::getPassword, (container, value) -> container.setPassword(value));
	}

	private CheckBox createAuthenticateBox() {
		// The intersection cast makes the lambda serializable, which a component stored in a
		// serializable UI session needs.
		CheckBox box = AbstractForm.createCheckBox(AUTHENTICATE_PROPERTY, getAuthenticateCaption(), (HasValue.ValueChangeListener & Serializable) event -> {
			updateFieldsEnabled();
		});
		return box;
	}

	@NotNull
	protected String getAuthenticateCaption() {
		return "Authenticate";
	}

	private TextField createUserNameField() {
		return AbstractForm.createTextField(USER_NAME_PROPERTY, "User Name", "Please enter a user name for authentication");
	}

	private PasswordField createPasswordField() {
		PasswordField field = PasswordFields.createPasswordField(PASSWORD_PROPERTY);
		field.setWidthFull();
		return field;
	}

	public void updateFieldsEnabled() {
		// Before bind runs, the checkbox is null and the call does nothing.
		if (authenticateBox != null) {
			// getValue is unboxed here, so a null checkbox value would throw.
			boolean enabled = authenticateBox.getValue();
			form.setFieldEnabled(userNameField, enabled);
			form.setFieldEnabled(passwordField, enabled);
		}
	}

}
