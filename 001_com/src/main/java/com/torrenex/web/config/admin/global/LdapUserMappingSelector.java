/*
 * Shows the user mappings of one LdapConfig as an editable, ordered grid. loadItems reads the list
 * from the config and saveItems writes the edited list back to it, so the config object is shared
 * with the enclosing form. New rows start as empty LdapUserMapping instances and are edited with
 * LdapUserMappingForm. The grid shows search base, filter and access level for each mapping, and
 * it is left unsorted so the row order is kept.
 */
package com.torrenex.web.config.admin.global;

import com.torrenex.data.config.LdapConfig;
import com.torrenex.data.config.LdapUserMapping;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.SelectorHelp;
import com.torrenex.web.common.selector.grid.SelectorBase;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.vaadin.data.ValueProvider;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

public class LdapUserMappingSelector extends SelectorBase<LdapUserMapping>
{
	public static final String SELECTOR_ID = "ldapUserMappingSelector";

	private LdapConfig config;

	public LdapUserMappingSelector(LdapConfig config)
	{
		this.config = config;
		// The config is stored first because initSelector reads the items through loadItems.
		initSelector();
	}

	@Override
	protected AbstractEditForm<LdapUserMapping> createDataProvider()
	{
		// Each create or edit action opens a new LdapUserMappingForm.
		return new LdapUserMappingForm();
	}

	protected LdapUserMapping createNewMapping()
	{
		return new LdapUserMapping();
	}

	@Override
	protected Grid.Column<LdapUserMapping, ?> getSortColumn()
	{
		// No sort column: the mappings are tried in the order of the rows.
		return null;
	}

	@Override
	public String getSelectorId()
	{
		return SELECTOR_ID;
	}

	@Override
	protected Collection<? extends LdapUserMapping> loadItems() throws RemoteException
	{
		// Returns the config's own collection, so the rows come from that config object and not
		// from a separate store.
		return config.getUserMappings();
	}

	@Override
	protected void saveItems(List<LdapUserMapping> userMappings) throws RemoteException
	{
		// Replaces the whole mapping list on the config in the grid's current row order, which is
		// the order in which mappings are tried.
		config.setUserMappings(userMappings);
	}

	@Override
	public Class<LdapUserMapping> getItemClass()
	{
		return LdapUserMapping.class;
	}

	@Override
	public String getItemName(boolean plural)
	{
		return plural ? "LDAP user mappings" : "LDAP user mapping";
	}

	@Override
	protected void configureGrid(SelectorGrid<LdapUserMapping> g)
	{
		super.configureGrid(g);
		// The search base and filter columns share the spare width equally, and the access level
		// column is fixed at 100 pixels.
		g.addColumn((ValueProvider<LdapUserMapping, String> & Serializable)(m -> m.getSearchBase())).setCaption("LDAP Search Base").setExpandRatio(1);
		g.addColumn((ValueProvider<LdapUserMapping, String> & Serializable)(m -> m.getUserFilter())).setCaption("LDAP User Filter").setExpandRatio(1);
		g.addColumn((ValueProvider<LdapUserMapping, AccessLevel> & Serializable)(m -> m.getAccessLevel())).setWidth(100).setCaption("Access Level");
		// A fixed height keeps the grid from growing with the number of mappings inside the LDAP
		// dialog.
		g.setHeight("25ex");
	}

	@Override
	protected void decorateTop(VerticalLayout layout)
	{
		super.decorateTop(layout);
		// Removing the margin lines the selector up with the form fields above it.
		layout.setMargin(false);
		setCaption("Automatic LDAP user mappings");
	}

	@Override
	protected boolean isAddSupported()
	{
		// Enables adding new mappings from the grid.
		return true;
	}

	@Override
	protected SelectorHelp createDefaultHelp()
	{
		return new SelectorHelp(Selector.SelectorAction.CREATE, "LDAP user mapping", "Please configure an automatic LDAP user mapping.",
														"The filter should match the login name @USER@ to a single LDAP user. If a single match is found, this mapping will apply, "+
														"otherwise the next mapping will be tried.");
	}

	@Override
	protected LdapUserMapping createDefaultItem()
	{
		// Gives the default item a fresh mapping with no search base, filter or access level set
		// yet.
		return createNewMapping();
	}
}
