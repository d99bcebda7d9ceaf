/*
 * Set helper for package entries: it loads the saved package sets from the remote service, where a
 * failure surfaces as RemoteException. When a set is created, it wraps a name and a collection of
 * entries into a new PackageSet.
 */
package com.torrenex.web.config.recording.filters;

import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.data.config.sets.PackageSet;

import java.rmi.RemoteException;
import java.util.Collection;

public class PackageSetSelector extends SetSelector {

	public PackageSetSelector(PackageSelector aEntrySelector) {
		super(aEntrySelector);
	}

	protected PackageSet newPackageSet(String name, Collection<PackageEntry> entries) {
		return new PackageSet(name, entries);
	}

	@Override
	public Collection<? extends PackageSet> loadSets() throws RemoteException {
		return getApplication().getRemoteService().getPackageSets();
	}

	@Override
	public Class<PackageSet> getSetClass() {
		return PackageSet.class;
	}

	@Override
	protected AbstractSet createSet(String name, Collection data) {
		return newPackageSet(name, data);
	}


}
