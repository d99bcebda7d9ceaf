/*
 * Edit form for email actions. It binds an email address field, then a category combo box, then
 * the shared text fields, in that order. The category is a combo box over LogCategory, whose
 * tooltip invites users to enter their own value as well.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.data.config.triggers.actions.EmailAction;
import com.torrenex.web.common.widgets.EnumComboBox;
import com.torrenex.web.config.admin.user.UserFields;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.TextField;

import org.jetbrains.annotations.NotNull;

public class EmailActionForm extends TextActionForm<EmailAction> {

	public static final String EMAIL_FIELD = "email";
	public static final String CATEGORY_FIELD = "category";

	@Override
	protected void createFields() {
		bindField(createEmailField(), EmailAction::getEmail, EmailAction::setEmail);
		bindField(createCategoryField(), EmailAction::getCategory, EmailAction::setCategory);
		bindText();
	}

	private @NotNull TextField createEmailField() {
		return UserFields.createEmailField(EMAIL_FIELD, true);
	}

	private EnumComboBox createCategoryField() {
		EnumComboBox comboBox = new EnumComboBox("Category", LogCategory.class);
		comboBox.setDescription("The category is prepended to the subject wrapped in brackets, like [Warning].<p>This allows you to easily create different email filters in your mailbox. You can enter your own category or choose one of the predefined values.", ContentMode.HTML);
		// The id is set by hand because this combo box is built directly rather than through a
		// helper that takes the field id.
		comboBox.setId(CATEGORY_FIELD);
		return comboBox;
	}

}
