/*
 * Base form for LogAction-based actions. It binds a category select over the LogCategory enum
 * first, then the shared text fields through bindText. Subclasses only supply the category
 * tooltip, which is rendered as HTML.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.data.config.triggers.actions.LogAction;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.vaadin.shared.ui.ContentMode;

public abstract class CategoryActionForm<T extends LogAction> extends TextActionForm<T> {

	public static final String CATEGORY_FIELD = "category";

	protected CategoryActionForm() {
	}

	@Override
	protected void createFields() {
		bindField(createCategoryField(), LogAction::getCategory, LogAction::setCategory);
		bindText();
	}

	private EnumShortNameSelect<LogCategory> createCategoryField() {
		EnumShortNameSelect<LogCategory> field = createEnumField(CATEGORY_FIELD, "Category", LogCategory.class);
		field.setDescription(getCategoryDescription(), ContentMode.HTML);
		return field;
	}

	protected abstract String getCategoryDescription();

}
