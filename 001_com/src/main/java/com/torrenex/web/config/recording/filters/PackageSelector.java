/*
 * Concrete selector for the include entries of the sampling options. It loads and saves the
 * options' include list, edits entries with PackageEntryForm, and backs the toolbar set actions
 * with a PackageSetSelector. Unlike the filter selector, it keeps only the base Filter column.
 */
package com.torrenex.web.config.recording.filters;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.sets.SetSupport;

import java.util.Collection;
import java.util.List;

/**
 * Content specifier selector
 */
public class PackageSelector extends EntrySelector<PackageEntry> {

	public PackageSelector(SamplingOptions options,
			VM vm, boolean archiveMode) {
		super(options, vm, archiveMode);
	}

	@Override
	protected AbstractEditForm<PackageEntry> createDataProvider() {
		return new PackageEntryForm();
	}

	@Override
	protected void saveItems(List<PackageEntry> aEntries) {
		// Writes the include list back only while isNotifying() is true.
		if (isNotifying()) getSamplingOptions().setIncludeEntries(aEntries);
	}

	protected PackageEntry newEmptyPackageEntry() {
		return new PackageEntry();
	}

	@Override
	protected Collection<? extends PackageEntry> loadItems() {
		return getSamplingOptions().getIncludeEntries();
	}

	@Override
	public Class<PackageEntry> getItemClass() {
		return PackageEntry.class;
	}

	protected SetSelector createSetSelector() {
		return new PackageSetSelector(this);
	}

	@Override
	protected PackageEntry createEntry(String c) {
		// Chooser selections become plain package entries built directly from the content string.
		return new PackageEntry(c);
	}

	@Override
	protected SetSupport createSelectorHelper() {
		return createSetSelector();
	}

	@Override
	protected PackageEntry createDefaultItem() {
		return newEmptyPackageEntry();
	}
}
