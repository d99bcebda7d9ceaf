/*
 * Trigger-set support for a trigger selector. It loads the saved trigger sets through the
 * application's remote service and builds new TriggerSet objects from a name and a collection of
 * triggers. It also supplies the texts and item names that the base set support shows.
 */
package com.torrenex.web.config.recording.form;

import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.data.config.sets.TriggerSet;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.sets.IdentitySetSupport;

import java.rmi.RemoteException;
import java.util.Collection;

public class TriggerSetSelector extends IdentitySetSupport {

    public TriggerSetSelector(Selector selector) {
        super(selector);
    }

    protected TriggerSet createTriggerSet(String name, Collection<Trigger> triggers) {
        return new TriggerSet(name, triggers);
    }

    @Override
    public String getLabel() {
        return "The triggers in the selected set will be added to the JVM group config.";
    }

    @Override
    public String getPluralLabel() {
        return "You can add saved trigger sets to other JVM group configs.";
    }

    @Override
    public String getItemName(boolean plural) {
        return plural ? "trigger sets" : "trigger set";
    }

    @Override
    public Collection<? extends TriggerSet> loadSets() throws RemoteException {
        // A RemoteException from the service propagates to the caller, as the signature declares.
        return getApplication().getRemoteService().getTriggerSets();
    }

    @Override
    public Class<TriggerSet> getSetClass() {
        return TriggerSet.class;
    }

    @Override
    protected AbstractSet createSet(String name, Collection c) {
        // The raw collection goes to createTriggerSet through an unchecked conversion, so its
        // elements are taken to be triggers.
        return createTriggerSet(name, c);
    }

}
