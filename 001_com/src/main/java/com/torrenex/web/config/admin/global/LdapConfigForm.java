/*
 * Edits the LDAP server URL, the Start TLS flag, the search credentials and the list of automatic
 * user mappings of one LdapConfig. The URL and TLS fields are bound to the bean through getter and
 * setter lambdas, and an AuthenticationForm adds its own fields to the same form. The mapping list
 * lives in a separate selector added below the fields, and it is written back only after the bound
 * fields save successfully. The mapping listeners are notified only when the selector reports a
 * change.
 */
package com.torrenex.web.config.admin.global;

import com.torrenex.data.config.LdapConfig;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.WizardStep2;
import com.torrenex.web.common.widgets.WideLabel;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.NotNull;

public class LdapConfigForm extends AbstractForm<LdapConfig, WizardStep2>
{
	public static final String URL_KEY = "url";
	public static final String USE_START_TLS_KEY = "useStartTls";

	private LdapConfig config;
	private AuthenticationForm authenticator;
	private LdapUserMappingSelector mappingSelector;

	/**
	 * The config must be assigned before setController, because setController builds and binds fields
	 * that read it through getBean.
	 */
	public LdapConfigForm(LdapConfig config, WizardStep2 step)
	{
		this.config = config;
		setController(step);
	}

	protected LdapConfig getConfig()
	{
		return config;
	}

	@Override
	protected void createFields()
	{
		// The intersection cast makes each lambda serializable, so the binding can be kept inside
		// a serializable Vaadin component.
		bindField(createUrlField(), (ValueProvider<LdapConfig, String> & Serializable)bean -> bean.getUrl(),
														(Setter<LdapConfig, String> & Serializable)(bean, value) -> bean.setUrl(value));
		bindField(createUseStartTlsField(), (ValueProvider<LdapConfig, Boolean> & Serializable)bean -> bean.isUseStartTls(),
																	 (Setter<LdapConfig, Boolean> & Serializable)(bean, value) -> bean.setUseStartTls(value.booleanValue()));

		// Created inside createFields so that the authentication fields are bound to this form
		// together with the URL and TLS fields.
		authenticator = new AuthenticationForm()
		{
			@Override
			@NotNull
			protected String getAuthenticateCaption()
			{
				return "Authenticate for performing LDAP searches";
			}
		};
		authenticator.bind(this);
	}

	@Override
	protected void refresh()
	{
		super.refresh();
		// Runs after the base refresh so the authentication fields are enabled or disabled from
		// the freshly loaded values. authenticator is only assigned in createFields, so this
		// relies on the fields having been created first.
		authenticator.updateFieldsEnabled();
	}

	private TextField createUrlField()
	{
		return createTextField(URL_KEY, "LDAP URL", "Please enter an LDAP URL starting with ldap:// or ldaps://", (Validator<String> & Serializable)(value, c) ->
		{
			// An empty or blank URL is accepted, which leaves the URL optional.
			if (value.trim().isEmpty())
				return ValidationResult.ok();

			try
			{
				String scheme = new URI(value).getScheme();
				if (scheme == null || (!scheme.equals("ldap") && !scheme.equals("ldaps")))
					return ValidationResult.error("The URL must start with ldap:// or ldaps://");
			}
			catch (URISyntaxException ex)
			{
				return ValidationResult.error("The URL is invalid");
			}

			return ValidationResult.ok();
		});
	}

	private CheckBox createUseStartTlsField()
	{
		return createCheckBox(USE_START_TLS_KEY, "Use Start TLS extension");
	}

	@Override
	protected void buildExtraContent(VerticalLayout layout)
	{
		super.buildExtraContent(layout);

		// The selector reads its rows from the same config object that the fields edit, so both
		// write into one bean.
		mappingSelector = new LdapUserMappingSelector(config);
		layout.addComponent(mappingSelector);

		layout.addComponent(new WideLabel("In addition to automatic user mapping, users can be defined as LDAP users with explicit LDAP DNs."));
	}

	@Override
	public boolean save()
	{
		// If the bound fields fail to save, the mappings are left unsaved and no change event
		// fires.
		if (!super.save())
			return false;

		// The modified state is read before the selector saves, since saving resets it and would
		// leave no way to tell whether anything changed.
		boolean changed = mappingSelector.isNotifying();
		mappingSelector.save();
		if (changed)
			config.fireUserMappingsChanged();
		return true;
	}

	@Override
	protected LdapConfig getBean()
	{
		// Goes through getConfig, so an override of getConfig also changes the bean that the
		// fields read and write.
		return getConfig();
	}
}
