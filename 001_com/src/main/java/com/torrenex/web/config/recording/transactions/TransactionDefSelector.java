/*
 * Shows a group config's business transaction definitions as an ordered tree grid. loadItems
 * returns one TransactionTypeNode per TransactionKind followed by the stored defs, and onLoaded
 * adds a PolicySubDefNode for each policy specialization. loadBean then hangs each def under the
 * type node of its transaction type and each specialization under its def. getBeanList folds
 * specialization nodes back into their parent defs, and saveItems writes the result to the group's
 * transaction settings. The row order the user sets is kept, and the grid has no sort column.
 */
package com.torrenex.web.config.recording.transactions;

import com.welneria.framework.events.NameFormatter;
import com.torrenex.agent.config.transactions.PolicySubDef;
import com.torrenex.agent.config.transactions.SyntheticTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.web.common.containers.HtmlUtils;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.common.widgets.IconHtml;
import com.torrenex.web.common.widgets.IconStyle;
import com.torrenex.web.common.selector.Selector.SelectorAction;
import com.torrenex.web.common.selector.edit.EditFormBase;
import com.torrenex.web.common.selector.edit.SelectorHelp;
import com.torrenex.web.common.selector.wizard.WizardStep2;
import com.torrenex.web.common.selector.treegrid.SelectableTreeGrid;
import com.torrenex.web.common.selector.treegrid.TreeGridSelector;
import com.torrenex.web.common.toolbarkit.ToolbarMenuButton;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.torrenex.web.config.recording.transactions.actions.AddPolicySpecializationAction;
import com.vaadin.data.ValueProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.FontIcon;
import com.vaadin.shared.ui.grid.DropLocation;
import com.vaadin.ui.Grid;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class TransactionDefSelector extends TreeGridSelector<TransactionDef, TransactionKind>
{
    public static final String SELECTOR_ID = "transactionDefSelector";
    private static final FontIcon filterIcon = IconSet.FILTER;
    private static final String DIALOG_WIDTH = "65em";
    private static final String DIALOG_HEIGHT = "50em";
    private static final String EXCLUDED_STYLE = "excluded";
    private static final String POLICY_SPECIALIZATION_HELP_TEXT = "Policy specializations allow you to discard selected transactions based on name patterns or apply different policy settings to them.";

    private GroupConfig groupConfig;
    private TransactionDefSetSupport setSelector;
    private AddPolicySpecializationAction addPolicySpecializationAction;
    private Grid.Column<TransactionDef, String> namingColumn;
    private Grid.Column<TransactionDef, String> policiesColumn;
    
    /**
     * Returns true when another def of the same transaction type in tds already uses name. It
     * compares the automatic name when checkAutomaticName is set, otherwise the display name. Type
     * nodes are skipped, t itself is excluded by identity, and an empty collection gives false.
     * Example: if two URL defs both carry the display name "Login", checking one of them with
     * "Login" and false finds the other and returns true.
     */
    public static boolean hasDuplicateName( String name, TransactionDef t, Collection<? extends TransactionDef> tds, boolean checkAutomaticName )
    {
        for ( TransactionDef existing : tds )
        {
            if ( !( existing instanceof TransactionTypeNode ) )
            {
                if ( existing.getTransactionType() == t.getTransactionType() && existing != t )
                {
                    if ( ( checkAutomaticName ? existing.getAutomaticName() : existing.getDisplayName() ).equals( name ) )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public TransactionDefSelector( GroupConfig groupConfig )
    {
        this.groupConfig = groupConfig;
        // Beans are loaded here, after groupConfig is assigned, because loadItems reads from it.
        initSelector();
    }

    @Override
    public void reload()
    {
        // After the base reload rebuilds the tree, every node is expanded so defs and
        // specializations show under their type nodes.
        super.reload();
        ( (SelectableTreeGrid<TransactionDef>) getSelectorComponent() ).expandAll();
    }

    @Override
    public String getSelectorId()
    {
        return SELECTOR_ID;
    }

    @Override
    protected void createActions()
    {
        super.createActions();
        // Kept in a field because addActions, updateActionStates and addToolbarActions all reuse
        // this one instance.
        addPolicySpecializationAction = new AddPolicySpecializationAction( this );
        registerAction( addPolicySpecializationAction );
    }

    @Override
    protected void addActions( List actions, Set selectedBeans )
    {
        super.addActions( actions, selectedBeans );
        // Offered only for a single selected bean that is not a SyntheticTransactionDef.
        if ( selectedBeans.size() == 1 && this.isSpecializable( (TransactionDef) selectedBeans.iterator().next() ) )
        {
            actions.add( addPolicySpecializationAction );
        }
    }

    @Override
    protected void updateActionStates()
    {
        super.updateActionStates();
        Set<TransactionDef> selectedItems = getSelected();
        int numEnabled = selectedItems.size();
        // With an empty selection, numEnabled == 1 is false and short-circuits, so
        // iterator().next() is never called on an empty set.
        addPolicySpecializationAction.setEnabled( numEnabled == 1 && this.isSpecializable( selectedItems.iterator().next() ) );
    }
    
    private boolean isSpecializable( TransactionDef def )
    {
        // Only SyntheticTransactionDef instances are excluded; every other def passes, so it is
        // offered specializations and its list is rebuilt in getBeanList.
        return !( def instanceof SyntheticTransactionDef );
    }

    @Override
    protected void addToolbarActions( ToolbarPanel toolbar )
    {
        super.addToolbarActions( toolbar );
        toolbar.addToolbarButton( addPolicySpecializationAction );
    }

    @SuppressWarnings("unchecked")
    @Override
    protected TransactionDef getSelectedItem( TransactionKind transactionType )
    {
        // The wizard starts from the chosen kind's default def.
        return transactionType.createDefaultDef();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<WizardStep2<TransactionDef>> getWizardSteps( TransactionKind transactionType )
    {
        List<WizardStep2<TransactionDef>> options = new ArrayList<WizardStep2<TransactionDef>>();
        // The kind fills the list with its own wizard steps.
        transactionType.addTransactionSelectors( options );
        return options;
    }

    @Override
    protected EditFormBase<TransactionDef> createEditForm( TransactionKind transactionType )
    {
        // A null editor makes the base class edit with the fields from getWizardSteps instead.
        return null;
    }
    
    @Override
    protected TransactionKind toSelectorKey( TransactionDef t )
    {
        // Maps the def's concrete class back to the kind that creates it.
        return TransactionKind.findByDefClass( t.getClass() );
    }

    @Override
    protected Grid.Column<TransactionDef,?> getSortColumn()
    {
        // No sort column, because the user-defined order decides matching priority (see
        // isChildOrderingEnabled).
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<? extends TransactionDef> loadItems() throws RemoteException
    {
        // One type node is created for each TransactionKind value, ahead of the stored defs, so
        // every type has a parent node even when it has no defs.
        List<TransactionDef> topLevelDefs = new ArrayList<TransactionDef>();
        TransactionKind[] types = TransactionKind.values();
        for ( TransactionKind type : types )
        {
            topLevelDefs.add( new TransactionTypeNode( type ) );
        }
        // The returned list is flat; loadBean sets the parent links afterwards.
        topLevelDefs.addAll( groupConfig.getTransactionSettings().getTransactionDefs() );
        return topLevelDefs;
    }
    
    @Override
    protected void onLoaded( Collection<? extends TransactionDef> defs )
    {
        // The base load runs first, then each specializable def gets one child node per stored
        // PolicySubDef.
        super.onLoaded( defs );
        for ( TransactionDef def : defs )
        {
            if ( isSpecializable( def ) )
            {
                addPolicySubDefNodes( def );
            }
        }
    }

    /**
     * A specialization goes under its def, a def under the type node of its transaction type; type
     * nodes, and beans already placed, stay where they are.
     */
    @Override
    protected void loadBean( TransactionDef def )
    {
        // An already-parented bean returns here, so loading it again does not move it.
        if ( getTreeData().getParent( def ) != null )
        {
            return;
        }
        if ( def instanceof PolicySubDefNode )
        {
            getTreeData().setParent( def, ( (PolicySubDefNode) def ).getTransactionDef() );
        }
        else if ( isNotTypeNode( def ) )
        {
            // The first root type node whose transaction type matches becomes the parent. If no
            // type node matches, the def stays at root level.
            for ( TransactionDef node : getTreeData().getRootItems() )
            {
                if ( !isNotTypeNode( node ) && node.getTransactionType() == def.getTransactionType() )
                {
                    getTreeData().setParent( def, node );
                    break;
                }
            }
        }
    }

    private void addPolicySubDefNodes( TransactionDef def )
    {
        for ( PolicySubDef policySubDef : def.getPolicySubDefs() )
        {
            PolicySubDefNode node = new PolicySubDefNode( policySubDef, def );
            // loadBean puts the node under its def.
            getDataContainer().addItem( node );
        }
    }

    @Override
    public List<TransactionDef> getBeanList()
    {
        // Rebuilds every def's policy sub-def list from the current tree, so calling it changes
        // the defs. Reaching a specializable def resets its list to empty, and each later
        // specialization node appends its sub-def to its tree parent. This relies on
        // super.getBeanList() listing a def before its specialization nodes. Example: def A with
        // nodes s1 then s2 ends with [s1, s2], and PolicySubDefNodes are left out of the returned
        // list.
        List<TransactionDef> defs = new ArrayList<TransactionDef>();
        for ( TransactionDef def : super.getBeanList() )
        {
            // policy specializations are stored in their parent transaction def
            if ( def instanceof PolicySubDefNode )
            {
                PolicySubDefNode node = (PolicySubDefNode) def;
                // The tree parent is used, not the node's own transaction def, so a specialization
                // dragged under another def is stored with that def.
                TransactionDef parent = getTreeData().getParent( def );
                parent.getPolicySubDefs().add( node.getPolicySubDef() );
            }
            else
            {
                if ( isSpecializable( def ) )
                {
                    def.setPolicySubDefs( new ArrayList<PolicySubDef>() );
                }
                defs.add( def );
            }
        }
        return defs;
    }

    @Override
    protected void saveItems( List<TransactionDef> beans ) throws RemoteException
    {
        // Beans are written back only while isNotifying() is true; otherwise this call changes
        // nothing.
        if ( isNotifying() )
        {
            groupConfig.getTransactionSettings().setTransactionDefs( beans );
        }
    }

    @Override
    public Class<TransactionDef> getItemClass()
    {
        return TransactionDef.class;
    }

    @Override
    public String getItemName( boolean plural )
    {
        return "business transaction" + ( plural ? "s" : "" );
    }

    @Override
    protected String getWizardWidth()
    {
        return DIALOG_WIDTH;
    }

    @Override
    protected String getWizardHeight()
    {
        return DIALOG_HEIGHT;
    }

    @Override
    protected void configureGrid( final SelectableTreeGrid<TransactionDef> treeGrid )
    {
        super.configureGrid(treeGrid);
        // Discarded defs get the "excluded" row style.
        treeGrid.setStyleGenerator( def -> def.isDiscard() ? EXCLUDED_STYLE : null );
        // The intersection cast with Serializable makes the method reference serializable, as
        // Vaadin components are serialized with the session. HtmlRenderer shows the returned
        // string as HTML.
        Grid.Column<TransactionDef,String> typeColumn = treeGrid.addColumn( (Serializable & ValueProvider<TransactionDef, String>) this::getDisplayNameHtml, new HtmlRenderer() ).setCaption( "Business Transaction" ).setMinimumWidth( 250 ).setExpandRatio( 1 );
        treeGrid.setHierarchyColumn( typeColumn );
        // The naming and policies columns are kept in fields so onColumnClick can recognise them.
        // Each one uses the same predicate for its check mark and for its cell style.
        namingColumn = treeGrid.addColumn( (Serializable & ValueProvider<TransactionDef, String>) this::getNamingHtml, new HtmlRenderer() ).setCaption( "Naming" ).setWidth( 80 ).setStyleGenerator( (Serializable & StyleGenerator<TransactionDef>) ( t -> getCheckStyle( hasActiveNaming( t ) ) ) );
        policiesColumn = treeGrid.addColumn( (Serializable & ValueProvider<TransactionDef, String>) this::getPoliciesHtml, new HtmlRenderer() ).setCaption( "Policies" ).setWidth( 80 ).setStyleGenerator( (Serializable & StyleGenerator<TransactionDef>) ( t -> getCheckStyle( hasActivePolicy( t ) ) ) );
        // decorateToolbar dereferences this field, so configureGrid must run before it.
        setSelector = new TransactionDefSetSupport( this );
    }

    private String getDisplayNameHtml( TransactionDef def )
    {
        StringBuilder htmlSb = new StringBuilder();
        // Only type nodes and specializations have icons; plain defs show just their name.
        FontIcon icon = getIcon( def );
        if ( icon != null )
        {
            htmlSb.append( IconHtml.toHtml( icon, IconStyle.RIGHT_SPACING ) );
        }
        NameFormatter.append( htmlSb, def.getDisplayName() );
        return HtmlUtils.cellHtml( htmlSb.toString(), true );
    }
    
    private String getNamingHtml( TransactionDef def )
    {
        // A centred check mark when naming is active, otherwise an empty cell.
        return hasActiveNaming( def ) ? IconHtml.toHtml( VaadinIcons.CHECK, IconStyle.CENTERED ) : "";
    }
    
    private String getPoliciesHtml( TransactionDef def )
    {
        return hasActivePolicy( def ) ? IconHtml.toHtml( VaadinIcons.CHECK, IconStyle.CENTERED ) : "";
    }

    @Override
    protected void decorateToolbar( ToolbarPanel toolbar )
    {
        super.decorateToolbar( toolbar );
        toolbar.finish();
        toolbar.addToolbarButton( setSelector.getAddAction() );
        toolbar.addToolbarButton( setSelector.getSaveAction() );
    }

    @Override
    protected boolean allowManualOrdering()
    {
        return true;
    }

    @Override
    protected void addToolbarActions( ToolbarMenuButton menuBar )
    {
        for ( TransactionKind type : TransactionKind.values() )
        {
            // One menu item per kind. Each one opens the editor for that kind, and the lambda
            // captures the loop variable.
            menuBar.addMenuItem( type.toString(), type.getIcon(), (Serializable & MenuBar.Command) menuItem -> openEditor( type ) );
        }
    }

    @Override
    protected boolean isActionsInline()
    {
        return true;
    }

    private FontIcon getIcon( TransactionDef def )
    {
        if ( def instanceof TransactionTypeNode )
        {
            // A type node whose transaction type matches no kind gets no icon.
            TransactionKind type = TransactionKind.findByType( def.getTransactionType() );
            if ( type != null )
            {
                return type.getIcon();
            }
        }
        else if ( def instanceof PolicySubDefNode )
        {
            return filterIcon;
        }
        return null;
    }
    
    private boolean hasActivePolicy( TransactionDef def )
    {
        // Type nodes never count, and a discarded def shows no active policy even if its policy is
        // active.
        return isNotTypeNode( def ) && def.isPolicyActive() && !def.isDiscard();
    }

    private boolean hasActiveNaming( TransactionDef def )
    {
        return isNotTypeNode( def ) && def.isNamingActive() && !def.isDiscard();
    }

    protected TransactionDef createBeanForName( String typeName )
    {
        throw new UnsupportedOperationException();
    }

    protected String getHeaderText()
    {
        return null;
    }

    @Override
    protected boolean canEdit( TransactionDef t )
    {
        // Type nodes are neither editable nor deletable.
        return isNotTypeNode( t );
    }

    @Override
    protected boolean isDeletable( TransactionDef t )
    {
        return isNotTypeNode( t );
    }
    
    /**
     * Example: dropping a def onto another def of the same class turns ON_TOP into BELOW, so it
     * becomes a sibling placed after the target. A drop onto a bean of another class, such as a
     * specialization onto a def, keeps ON_TOP.
     */
    @Override
    protected DropLocation adjustDropLocation( DropLocation location, TransactionDef targetItem, TransactionDef originalTargetItem )
    {
        // dropping on top of a bean of the same class inserts the bean below it
        return location == DropLocation.ON_TOP && targetItem.getClass() == originalTargetItem.getClass() ? DropLocation.BELOW : location;
    }

    /**
     * Because the target must also not be a type node, nothing can be dropped onto a type node,
     * and beans cannot move across transaction types. Example: a specialization may move onto any
     * def of its own transaction type, but a def may not move onto a def of a different class.
     */
    @Override
    protected boolean isValidMove( TransactionDef beanToMove, TransactionDef targetBean )
    {
        // type nodes cannot be moved; beans move onto beans of the same class, policy specializations onto any bean, both within the same transaction type
        return isNotTypeNode( beanToMove ) && ( isNotTypeNode( targetBean ) && ( targetBean.getClass() == beanToMove.getClass() || beanToMove instanceof PolicySubDefNode ) && targetBean.getTransactionType() == beanToMove.getTransactionType() );
    }

    @Override
    protected boolean isTypeNode( TransactionDef def )
    {
        return def instanceof TransactionTypeNode;
    }

    @Override
    protected boolean isChildOrderingEnabled()
    {
        return true;
    }

    @Override
    public String getDescription()
    {
        // Extends the base description with how item order affects matching.
        return super.getDescription() + ". Higher items are matched first. Policies and transaction naming fall through to the first defined matching item.";
    }
    
    public boolean isNameTaken( String name, TransactionDef t, boolean checkAutomaticName )
    {
        // Checks against every bean in the selector, not only the selection.
        return hasDuplicateName( name, t, getAllBeans(), checkAutomaticName );
    }

    private boolean isNotTypeNode( TransactionDef def )
    {
        return !( def instanceof TransactionTypeNode );
    }

    public void addPolicySpecialization( TransactionDef parent )
    {
        // The new sub-def is wrapped in a node for the parent and marked new before the dialog
        // opens. The dialog's steps come from getSpecializationOptions, not from the base wizard.
        PolicySubDef policySubDef = new PolicySubDef( parent );
        PolicySubDefNode newBean = new PolicySubDefNode( policySubDef, parent );
        markNew( newBean );
        SelectorHelp dialog = new SelectorHelp( SelectorAction.CREATE, "Create Policy Specialization", "Please enter the details of the new policy specialization.", POLICY_SPECIALIZATION_HELP_TEXT );
        List<WizardStep2<TransactionDef>> options = getSpecializationOptions( parent );
        openDialogWith( newBean, dialog, options );
    }

    @SuppressWarnings("unchecked")
    private List<WizardStep2<TransactionDef>> getSpecializationOptions( TransactionDef def )
    {
        List<WizardStep2<TransactionDef>> options = new ArrayList<WizardStep2<TransactionDef>>();
        // If no kind matches the transaction type, the options list stays empty.
        TransactionKind type = TransactionKind.findByType( def.getTransactionType() );
        if ( type != null )
        {
            type.addFilterSelectors( options );
        }
        return options;
    }

    @Override
    public void onSubmit( TransactionDef beanToEdit, SelectorAction action )
    {
        if ( beanToEdit instanceof PolicySubDefNode )
        {
            PolicySubDefNode specializationNode = (PolicySubDefNode) beanToEdit;
            TransactionDef parent = specializationNode.getTransactionDef();
            SelectableTreeGrid<TransactionDef> treeGrid = (SelectableTreeGrid<TransactionDef>) getSelectorComponent();
            // The parent is expanded before the base submit, so the new or edited specialization
            // is visible under it.
            treeGrid.expand( parent );
        }
        super.onSubmit( beanToEdit, action );
    }
    
    @Override
    protected void openEditorFor( TransactionDef def )
    {
        if ( def instanceof PolicySubDefNode )
        {
            // Specializations are edited in the filter-step dialog with the listener registered
            // first. Every other def goes to the base editor.
            registerListener( def );
            SelectorHelp dialog = new SelectorHelp( SelectorAction.EDIT, "Edit Policy Specialization", "Please modify the details of the existing policy specialization.", POLICY_SPECIALIZATION_HELP_TEXT );
            List<WizardStep2<TransactionDef>> options = getSpecializationOptions( def );
            openDialogWith( def, dialog, options );
        }
        else
        {
            super.openEditorFor( def );
        }
    }
    
    @Override
    protected void onColumnClick( Grid.Column<TransactionDef, ?> c )
    {
        // These two columns open their help topics, and the base column handling still runs
        // afterwards.
        if ( c == namingColumn )
        {
            openHelp( "transactionNaming" );
        }
        else if ( c == policiesColumn )
        {
            openHelp( "policies" );
        }
        super.onColumnClick( c );
    }
}
