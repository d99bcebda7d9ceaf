/*
 * Supplies the dialog for editing an LdapConfig. The base panel receives the bean and the modified
 * listener, and createModel builds the form that edits that bean, passing this panel as the form's
 * wizard step.
 */
package com.torrenex.web.config.admin.global;

import com.welneria.framework.events.ModifiedListener;
import com.torrenex.data.config.LdapConfig;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.config.common.BeanConfigPanel;

public class LdapConfigEditor extends BeanConfigPanel<LdapConfig>
{
	public LdapConfigEditor(LdapConfig config, ModifiedListener modifiedListener)
	{
		super(config, modifiedListener);
	}

	@Override
	protected AbstractForm createModel(LdapConfig bean)
	{
		// Passing this panel as the step gives the form its controller, which the form's
		// constructor sets right after storing the bean.
		return new LdapConfigForm(bean, this);
	}

	@Override
	protected String getTitle()
	{
		return "LDAP Configuration";
	}

	@Override
	protected DialogHeader getHeader()
	{
		return new DialogHeader("ldap_server.svg", "Configure the LDAP server",
														"A valid LDAP server configuration is required for configuring LDAP users");
	}

	@Override
	protected String getDefaultWidth()
	{
		// The same width as the mapping edit dialog, given as a CSS length.
		return "50em";
	}
}
