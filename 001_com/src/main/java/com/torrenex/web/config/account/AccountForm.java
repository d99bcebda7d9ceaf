/*
 * Edits the given user's own account in a form driven by the given wizard step: full name, email
 * and the fields for changing the password are bound to that user, and a group selector is added
 * below them for users whose access level does not cover all groups.
 */
package com.torrenex.web.config.account;

import com.torrenex.data.user.User;
import com.torrenex.web.common.form.AbstractForm;
import com.torrenex.web.common.form.WizardStep2;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.config.admin.user.AssociatedGroupSelector;
import com.torrenex.web.config.admin.user.ChangePasswordHolder;
import com.torrenex.web.config.admin.user.UserFields;
import com.vaadin.ui.VerticalLayout;

public class AccountForm extends AbstractForm<User, WizardStep2> {

	private User user;

	public AccountForm(WizardStep2 step, User user) {
		this.user = user;
		setController(step);
	}

	protected User getUser() {
		return user;
	}

	@Override
	protected void createFields() {
		UserFields.addFullNameField(this);
		UserFields.addEmailField(this, false);
		// The password fields are bound for the EDIT action of an existing user.
		ChangePasswordHolder.bindFields(Selector.SelectorAction.EDIT, true, this);
	}

	@Override
	protected void buildExtraContent(VerticalLayout layout) {
		super.buildExtraContent(layout);
		// A user whose access level already spans all groups gets no group selector.
		if (!user.getAccessLevel().isAllGroups()) {
			layout.addComponent(new AssociatedGroupSelector(user, true));
		}
	}

	@Override
	protected User getBean() {
		return getUser();
	}

}
