/*
 * Adds saved action sets to the action selector. Stored ActionSet objects are loaded from the
 * application's remote service, and new ones are built from a user-given name and a list of
 * actions. createSet receives a raw Collection and passes it unchecked to createActionSet, so its
 * elements are treated as TriggerAction instances. The label strings are the UI text for adding
 * and saving sets.
 */
package com.torrenex.web.config.recording.actions;

import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.data.config.sets.ActionSet;
import com.torrenex.data.config.triggers.actions.TriggerAction;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.sets.IdentitySetSupport;

import java.rmi.RemoteException;
import java.util.Collection;

public class ActionSetSelector extends IdentitySetSupport {

	public ActionSetSelector(Selector selector) {
		super(selector);
	}

	protected ActionSet createActionSet(String name, Collection<TriggerAction> actionList) {
		return new ActionSet(name, actionList);
	}

	@Override
	public String getLabel() {
		return "The actions in the selected set will be added to the trigger.";
	}

	@Override
	public String getPluralLabel() {
		return "You can add saved action sets to other triggers.";
	}

	@Override
	public String getItemName(boolean plural) {
		return plural ? "action sets" : "action set";
	}

	@Override
	public Collection<? extends ActionSet> loadSets() throws RemoteException {
		return getApplication().getRemoteService().getActionSets();
	}

	@Override
	public Class<ActionSet> getSetClass() {
		return ActionSet.class;
	}

	@Override
	protected AbstractSet createSet(String name, Collection collection) {
		return createActionSet(name, collection);
	}

}
