/*
 * Edit form for a filter entry that adds a filter type choice and an explanatory HTML label under
 * the content field that ContentEntryForm binds.
 */
package com.torrenex.web.config.recording.filters;

import com.torrenex.agent.config.recording.FilterEntry;
import com.torrenex.agent.config.recording.FilterType;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

import org.jetbrains.annotations.NotNull;

public class FilterTypeForm extends ContentEntryForm<FilterEntry> {

	public static final String filterTypeKey = "filterType";

	@Override
	protected void createFields() {
		// Runs first so that the content field is bound before the type field.
		super.createFields();
		bindField(createFilterTypeField(), (FilterEntry f) -> f.getFilterType(),
				(FilterEntry f, FilterType t) -> f.setFilterType(t)); 
		// ContentMode.HTML makes the list tags render as markup rather than as literal text.
		Label l = new Label("<ul><li><b>Compact filters</b> hide the internal call structure of a package, so you just see the first call into it</li><li><b>Ignored filters</b> completely remove the package from the call tree</li><ul>", ContentMode.HTML);
		l.setWidthFull();
		addComponent(l);
	}

	@NotNull
	private EnumShortNameSelect<FilterType> createFilterTypeField() {
		EnumShortNameSelect<FilterType> c = createEnumField(filterTypeKey,
					"Type", FilterType.class);
		return c;
	}

}
