/*
 * Adds named threshold sets to the threshold selector. It loads saved sets from the application's
 * remote service and builds new ThresholdSet objects from a name and a collection of thresholds.
 * IdentitySetSupport provides the generic set handling; this class supplies the labels, item
 * names, set class and factory.
 */
package com.torrenex.web.config.recording.thresholds;

import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.data.config.sets.ThresholdSet;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.sets.IdentitySetSupport;

import java.rmi.RemoteException;
import java.util.Collection;

public class ThresholdSetSelector extends IdentitySetSupport<Threshold, ThresholdSet> {

	public ThresholdSetSelector(Selector<Threshold> selector) {
		super(selector);
	}

	/**
	 * Factory that createSet delegates to; because it is protected, a subclass can return its own
	 * ThresholdSet.
	 */
	protected ThresholdSet createThresholdSet(String name, Collection<Threshold> items) {
		return new ThresholdSet(name, items);
	}

	@Override
	public String getLabel() {
		return "The thresholds in the selected set will be added to the JVM group config.";
	}
	
	@Override
	public String getPluralLabel() {
		return "You can add saved threshold sets to other JVM group configs.";
	}

	@Override
	public String getItemName(boolean p) {
		return p ? "threshold sets" : "threshold set";
	}

	@Override
	public Collection<? extends ThresholdSet> loadSets() throws RemoteException {
		return getApplication().getRemoteService().getThresholdSets();
	}

	@Override
	public Class<ThresholdSet> getSetClass() {
		return ThresholdSet.class;
	}
	
	@Override
	protected ThresholdSet createSet(String name, Collection<Threshold> items) {
		return createThresholdSet(name,  items);
	}


	
}
