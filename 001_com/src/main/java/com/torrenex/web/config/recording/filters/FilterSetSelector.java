/*
 * Set helper for filter entries: it loads the saved filter sets from the remote service, where a
 * failure surfaces as RemoteException. When a set is created, it wraps a name and a collection of
 * entries into a new FilterSet.
 */
package com.torrenex.web.config.recording.filters;

import com.torrenex.agent.config.recording.FilterEntry;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.data.config.sets.FilterSet;

import java.rmi.RemoteException;
import java.util.Collection;

public class FilterSetSelector extends SetSelector {

	public FilterSetSelector(FilterEntrySelector aEntrySelector) {
		super(aEntrySelector);
	}
	
	protected FilterSet newFilterSet(String name, Collection<FilterEntry> entries) {
		return new FilterSet(name, entries);
	}

	@Override
	public Collection<? extends FilterSet> loadSets() throws RemoteException {
		return getApplication().getRemoteService().getFilterSets();
	}

	@Override
	public Class<FilterSet> getSetClass() {
		return FilterSet.class;
	}

	@Override
	protected AbstractSet createSet(String name, Collection data) {
		return newFilterSet(name, data);
	}

}
