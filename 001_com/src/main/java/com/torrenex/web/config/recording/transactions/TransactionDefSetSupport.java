/*
 * Links the transaction selector to saved TransactionDefSets: it builds a set from defs, loads the
 * stored sets through the remote service and supplies the texts the set dialogs show. When items
 * are saved, any def whose automatic or display name is already used by another def of the same
 * type is passed over.
 */
package com.torrenex.web.config.recording.transactions;

import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.data.config.sets.TransactionDefSet;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.sets.IdentitySetSupport;

import java.rmi.RemoteException;
import java.util.Collection;

public class TransactionDefSetSupport extends IdentitySetSupport<TransactionDef,TransactionDefSet>
{
    public TransactionDefSetSupport( Selector d )
    {
        super( d );
    }

    @Override
    protected TransactionDefSet createSet( String name, Collection<TransactionDef> collection )
    {
        return new TransactionDefSet( name, collection );
    }
    
    @Override
    protected void saveItem( TransactionDef t )
    {
        // Example: a def whose display name "Login" is already used by another def of the same
        // type is skipped, and the base save is not called.
        if ( !( (TransactionDefSelector) getSelectorSource() ).isNameTaken( t.getAutomaticName(), t, true ) && !( (TransactionDefSelector) getSelectorSource() ).isNameTaken( t.getDisplayName(), t, false ) )
        {
            super.saveItem( t );
        }
    }

    @Override
    public String getLabel()
    {
        return "The business transactions in the selected set will be added to the JVM group config.";
    }

    @Override
    public String getPluralLabel()
    {
        return "You can add saved business transaction sets to other JVM group configs.";
    }

    @Override
    public String getItemName( boolean plural )
    {
        return "business transaction set" + ( plural ? "s" : "" );
    }

    @Override
    public Collection<? extends TransactionDefSet> loadSets() throws RemoteException
    {
        return getApplication().getRemoteService().getTransactionDefSets();
    }

    @Override
    public Class<TransactionDefSet> getSetClass()
    {
        return TransactionDefSet.class;
    }
}
