package com.torrenex.web.config.recording.transactions;

import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.data.config.sets.TransactionDefSet;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.sets.IdentitySetSupport;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Set support for saving and adding named sets of business transactions.
 */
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
    protected void addIfUnique( TransactionDef t )
    {
        // A def from a set is added only when neither its automatic name nor its display name
        // collides with an existing def of the same transaction type.
        if ( !( (TransactionDefSelector) getSelector() ).isNameTaken( t.getAutomaticName(), t, true ) && !( (TransactionDefSelector) getSelector() ).isNameTaken( t.getDisplayName(), t, false ) )
        {
            super.addIfUnique( t );
        }
    }

    @Override
    public String getAddDescription()
    {
        return "The business transactions in the selected set will be added to the JVM group config.";
    }

    @Override
    public String getSaveDescription()
    {
        return "You can add saved business transaction sets to other JVM group configs.";
    }

    @Override
    public String getSetTypeName( boolean plural )
    {
        return "business transaction set" + ( plural ? "s" : "" );
    }

    @Override
    public Collection<? extends TransactionDefSet> getSets() throws RemoteException
    {
        return getSession().getConfigSets().getTransactionDefSets();
    }

    @Override
    public Class<TransactionDefSet> getSetClass()
    {
        return TransactionDefSet.class;
    }
}
