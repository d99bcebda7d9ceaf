/*
 * Base set helper for both entry kinds. It supplies the labels and item names shown for set
 * actions. When saving an item, it skips entries whose content is already in the list.
 */
package com.torrenex.web.config.recording.filters;

import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.sets.IdentitySetSupport;

public abstract class SetSelector<T extends PackageEntry, S extends AbstractSet<T>> extends
		IdentitySetSupport<T, S> {

	public SetSelector(Selector<T> aEntrySelector) {
		super(aEntrySelector);
	}
	
	@Override
	public String getLabel() {
		return "The filters in the selected set will be added to the filter configuration.";
	}
	
	@Override
	public String getPluralLabel() {
		return "You can use saved filter sets in other contexts.";
	}
	
	@Override
	public String getItemName(boolean plural) {
		return plural ? "filter sets" : "filter set";
	}

	@Override
	protected void saveItem(T aEntry) {
		// The selector source must be an EntrySelector or this cast throws; passing null to
		// containsEntry means no entry is excluded from the check.
		EntrySelector lEntrySelector = (EntrySelector) getSelectorSource();
		if (!lEntrySelector.containsEntry(aEntry.getContent(), null)) {
			super.saveItem(aEntry);
		}
	}

}
