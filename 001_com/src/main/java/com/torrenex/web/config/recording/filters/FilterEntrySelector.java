/*
 * Concrete selector for the filter entries of the sampling options, where each entry also carries
 * a filter type. It loads and saves the options' filter entry list and edits entries with
 * FilterTypeForm. A FilterSetSelector backs the toolbar set actions. A Type column is added after
 * the base Filter column.
 */
package com.torrenex.web.config.recording.filters;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.agent.config.recording.FilterEntry;
import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.selector.sets.SetSupport;

import java.util.Collection;
import java.util.List;

/**
 * Content specifier selector
 */
public class FilterEntrySelector extends EntrySelector<FilterEntry> {

	public FilterEntrySelector(SamplingOptions options,
			VM vm, boolean archiveMode) {
		super(options, vm, archiveMode);
	}

	@Override
	protected AbstractEditForm<FilterEntry> createDataProvider() {
		return new FilterTypeForm();
	}

	@Override
	protected void saveItems(List<FilterEntry> aEntries) {
		// The list is written back to the options only while isNotifying() is true; otherwise the
		// call does nothing.
		if (isNotifying()) getSamplingOptions().setFilterEntries(aEntries);
	}

	protected FilterEntry newEmptyFilterEntry() {
		return new FilterEntry();
	}

	@Override
	protected FilterEntry createDefaultItem() {
		return newEmptyFilterEntry();
	}

	@Override
	protected Collection<? extends FilterEntry> loadItems() {
		return getSamplingOptions().getFilterEntries();
	}

	@Override
	public Class<FilterEntry> getItemClass() {
		return FilterEntry.class; 
	}

	protected SetSelector createSetSelector() {
		return new FilterSetSelector(this);
	}

	@Override
	protected SetSupport createSelectorHelper() {
		return createSetSelector();
	}

	protected FilterEntry newFilterEntry(String c) {
		return new FilterEntry(c);
	}

	/**
	 * Creates the FilterEntry that the shared selection code adds.
	 */
	@Override
	protected FilterEntry createEntry(String c) {
		// Goes through newFilterEntry, so a subclass can change the entry built for chooser
		// selections by overriding that one method.
		return newFilterEntry(c);
	}

	@Override
	protected void configureGrid(SelectorGrid aGrid) {
		super.configureGrid(aGrid);
		// The grid parameter is raw here, so each row is cast to FilterEntry to read its type.
		aGrid.addColumn(dp -> ((FilterEntry) dp).getFilterType()).setCaption("Type").setWidth(200); 
	}

}
