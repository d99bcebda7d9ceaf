package com.torrenex.web.config.admin.global;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.data.config.LdapConfig;
import com.torrenex.data.config.LdapUserMapping;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.SelectorHelp;
import com.torrenex.web.common.selector.grid.SelectorBase;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.vaadin.data.ValueProvider;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

/**
 * Grid of automatic LDAP user mappings, read from and written back to the LdapConfig passed in.
 */
public class LdapUserMappingSelector extends SelectorBase
{
	public static final String SELECTOR_ID = "ldapUserMappingSelector";

	private LdapConfig config;

	public LdapUserMappingSelector(LdapConfig config)
	{
		this.config = config;
		// The config is stored first because buildSelector reads the items through getItems.
		buildSelector();
	}

	@Override
	protected AbstractEditForm<LdapUserMapping> createDataProvider()
	{
		return new LdapUserMappingForm();
	}

	protected LdapUserMapping createNewMapping()
	{
		return new LdapUserMapping();
	}

	@Override
	protected Grid.Column<LdapUserMapping, ?> createGridColumn()
	{
		// No single column is given here; the columns are added in configureGrid.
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
		return config.getUserMappings();
	}

	@Override
	protected void setItems(List userMappings) throws RemoteException
	{
		// Replaces the whole mapping list on the config. The row order matters, because mappings
		// are tried in turn until one filter matches a single user.
		config.setUserMappings(userMappings);
	}

	@Override
	public Class<LdapUserMapping> getItemClass()
	{
		return LdapUserMapping.class;
	}

	@Override
	public String getCaption(boolean plural)
	{
		return plural ? "LDAP user mappings" : "LDAP user mapping";
	}

	protected void configureGrid(SelectorGrid<LdapUserMapping> g)
	{
		// The base configureComponent is called directly, because the override below forwards to
		// this method and calling it again would loop forever.
		super.configureComponent(g);
		g.addColumn((ValueProvider<LdapUserMapping, String> & Serializable)(m -> m.getSearchBase())).setCaption("LDAP Search Base").setExpandRatio(1);
		g.addColumn((ValueProvider<LdapUserMapping, String> & Serializable)(m -> m.getUserFilter())).setCaption("LDAP User Filter").setExpandRatio(1);
		g.addColumn((ValueProvider<LdapUserMapping, AccessLevel> & Serializable)(m -> m.getAccessLevel())).setWidth(100).setCaption("Access Level");
		g.setHeight("25ex");
	}

	@Override
	protected void configureLayout(VerticalLayout layout)
	{
		super.configureLayout(layout);
		layout.setMargin(false);
		setCaption("Automatic LDAP user mappings");
	}

	@Override
	protected boolean isCreateAllowed()
	{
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
	protected Bean createDefaultItem()
	{
		return createNewMapping();
	}

	@Override
	protected void configureComponent(Component g)
	{
		// The cast is unchecked and assumes the base class passes a SelectorGrid of
		// LdapUserMapping here.
		configureGrid((SelectorGrid<LdapUserMapping>)g);
	}
}
