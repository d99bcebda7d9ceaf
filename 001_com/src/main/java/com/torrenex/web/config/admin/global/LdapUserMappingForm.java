/*
 * Edit form for a single LdapUserMapping, used by the mapping selector to create and change rows.
 * It binds three fields to the mapping: a search base DN, a user filter and an access level. The
 * filter field carries a validator and an explanatory label added next to it. Values reach the
 * bean only through the setters given to bindField.
 */
package com.torrenex.web.config.admin.global;

import com.torrenex.data.config.LdapUserMapping;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.common.widgets.HtmlLabel;
import com.vaadin.data.ValidationResult;
import com.vaadin.data.Validator;
import com.vaadin.data.ValueProvider;
import com.vaadin.server.Setter;
import com.vaadin.ui.TextField;

import java.io.Serializable;

public class LdapUserMappingForm extends AbstractEditForm<LdapUserMapping>
{
	public static final String SEARCH_BASE_KEY = "searchBase";
	public static final String USER_FILTER_KEY = "userFilter";
	public static final String ACCESS_LEVEL_KEY = "accessLevel";

	@Override
	protected void createFields()
	{
		// Each field is paired with a serializable getter and setter on the mapping, so the form
		// reads the initial value and writes the edited value through them.
		bindField(createSearchBaseField(), (ValueProvider<LdapUserMapping, String> & Serializable)bean -> bean.getSearchBase(),
											 (Setter<LdapUserMapping, String> & Serializable)(bean, value) -> bean.setSearchBase(value));
		bindField(createUserFilterField(), (ValueProvider<LdapUserMapping, String> & Serializable)bean -> bean.getUserFilter(),
											 (Setter<LdapUserMapping, String> & Serializable)(bean, value) -> bean.setUserFilter(value));
		bindField(createAccessLevelField(), (ValueProvider<LdapUserMapping, AccessLevel> & Serializable)bean -> bean.getAccessLevel(),
												(Setter<LdapUserMapping, AccessLevel> & Serializable)(bean, value) -> bean.setAccessLevel(value));
	}

	private TextField createSearchBaseField()
	{
		return createTextField(SEARCH_BASE_KEY, "Search base", "Please enter an LDAP DN for the subtree under which the users will be searched.");
	}

	private TextField createUserFilterField()
	{
		TextField f = createTextField(USER_FILTER_KEY, "User filter", "Please enter an LDAP filter using @USER@ for the login name provided by the user",
										(Validator<String> & Serializable)(value, context) -> 
										{
											// An empty filter passes. "(uid=@USER@)" passes
											// because it contains the placeholder, while "(uid=*)"
											// is rejected. The value is not trimmed, so a filter
											// of only spaces is rejected.
											if (value.isEmpty() || value.contains("@USER@"))
												return ValidationResult.ok();
											else
												return ValidationResult.error("The user filter must contain the character sequence @USER@");
										});
		// addAssociated places this help text with the filter field. The text explains that the
		// placeholder is replaced by the login name and that a mapping applies only when exactly
		// one user matches.
		addAssociated(f, new HtmlLabel("The <a href=\"https://ldap.com/ldap-filters/\" target=\"_blank\">LDAP filter</a> should contain the character sequence <tt>@USER@</tt> that will be replaced with the login name that is provided by the user.<br>"+
											 "<br>The result of that filter must be a single user, otherwise no mapping will be made."));
		return f;
	}

	private EnumShortNameSelect<AccessLevel> createAccessLevelField()
	{
		// Offers every AccessLevel constant as a choice for the mapping.
		return createEnumField(ACCESS_LEVEL_KEY, "Access level", AccessLevel.class);
	}

	@Override
	public String getDialogWidth()
	{
		// Matches the width of the LDAP configuration dialog.
		return "50em";
	}
}
