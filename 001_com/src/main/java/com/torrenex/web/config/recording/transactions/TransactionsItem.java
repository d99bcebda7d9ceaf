/*
 * A group settings step that shows a TransactionDefSelector for the current GroupConfig.
 * createContent builds the selector, and onActivate, onAdvance and getTransactionDefs all use it,
 * so content must be created first. Activating the step reloads the tree, and advancing saves it
 * and assigns ids to the defs.
 */
package com.torrenex.web.config.recording.transactions;

import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionDefProvider;
import com.torrenex.agent.config.transactions.TransactionSettings;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.web.common.selector.AbstractSelectorItem;
import com.torrenex.web.config.recording.GroupSettingsForm;
import com.vaadin.ui.Component;

import java.util.List;

public class TransactionsItem extends AbstractSelectorItem<GroupConfig> implements TransactionDefProvider
{
    public static final String CAPTION = "Transactions";
    public static final String SETTINGS_KEY = "transactionSettings";
    
    private TransactionDefSelector selector;
    private GroupSettingsForm parentConfig;
    
    public TransactionsItem( GroupSettingsForm parentConfig )
    {
        this.parentConfig = parentConfig;
    }

    @Override
    protected Component createContent()
    {
        // The selector reads the group's transaction settings during construction.
        selector = new TransactionDefSelector( getCurrentBean() );
        return selector;
    }

    @Override
    public String getCaption()
    {
        return CAPTION;
    }
    
    @Override
    public void onActivate()
    {
        super.onActivate();
        selector.reload();
    }

    @Override
    public boolean onAdvance()
    {
        // Saving comes first so the settings hold the edits. The ids are then assigned over
        // getBeanList, which also rebuilds each def's specialization list.
        selector.save();
        TransactionSettings.assignIds( getTransactionDefs() );
        return super.onAdvance();
    }

    @Override
    public List<TransactionDef> getTransactionDefs()
    {
        return selector.getBeanList();
    }

    @Override
    public boolean isSkipped()
    {
        // Skipped for non-root groups that inherit this setting from their parent.
        return !getCurrentBean().isRoot() && parentConfig.isInheritedSetting( SETTINGS_KEY );
    }

    @Override
    public String getStepName()
    {
        return SETTINGS_KEY;
    }
}
