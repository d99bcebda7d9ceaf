/*
 * Builds the general settings panel as a tab sheet of four tabs: users, license keys, global
 * settings and export/import. The users and global settings tabs share one GlobalConfig, fetched
 * from the remote service in build(). The createHeader override works as the apply step: it
 * validates the global tab, then updates each tab, hands the config to the application and clears
 * caches. A refresh reaches only the selected tab.
 */
package com.torrenex.web.config.settings;

import com.torrenex.data.config.GlobalConfig;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ConfigSection;
import com.torrenex.web.application.main.ConfigPanel;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.config.admin.global.ExportImportTab;
import com.torrenex.web.config.admin.global.GlobalConfigPanel;
import com.torrenex.web.config.license.LicenseSelector;
import com.torrenex.web.config.admin.user.LdapConfigLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.rmi.RemoteException;

/**
 * View for general settings of the app
 */
public class GeneralSettingsView extends ConfigPanel {

	/**
	 * Set as the component id of the tab sheet.
	 */
	public static final String MAIN_TAB_ID = "mainTabId";

	public static final String USERS_TAB_TITLE = "Users and Roles";

	public static final String LICENSE_TAB_TITLE = "License Keys";

	public static final String GLOBAL_TAB_TITLE = "Global Settings";

	public static final String EXPORT_TAB_TITLE = "Export/Import";

	private LdapConfigLayout usersPanel;

	private LicenseSelector licensePanel;

	private GlobalConfigPanel globalPanel;

	private ExportImportTab exportPanel;

	private TabSheet tabSheet;

	/**
	 * The one config object given to both the users and the global settings tabs, and handed to
	 * the application when the settings are applied.
	 */
	private GlobalConfig globalConfig;

	public GeneralSettingsView() {
		build();
	}


	@Override
	public void build() {

		super.build();

		try {
			// On a RemoteException the connection error is shown and the build goes on.
			globalConfig = TorrenexApplication.getInstance().getRemoteService().getGlobalConfig(false);
		} catch (RemoteException e) {
			TorrenexApplication.showConnectionError(e);
		}

		usersPanel = new LdapConfigLayout(this, globalConfig);
		licensePanel = new LicenseSelector(this);
		globalPanel = new GlobalConfigPanel(this, globalConfig);
		exportPanel = new ExportImportTab(this);

		tabSheet = new TabSheet();
		tabSheet.setId(MAIN_TAB_ID);
		tabSheet.addStyleName("padded");
		tabSheet.addStyleName("view-panel");
		tabSheet.setSizeFull();
		tabSheet.addTab(usersPanel, USERS_TAB_TITLE, IconSet.USERS);
		tabSheet.addTab(licensePanel, LICENSE_TAB_TITLE, IconSet.KEY);
		tabSheet.addTab(globalPanel, GLOBAL_TAB_TITLE, IconSet.GLOBE);
		tabSheet.addTab(exportPanel, EXPORT_TAB_TITLE, IconSet.UPLOAD);
		addComponent(tabSheet);
		// An expand ratio of 1 gives the tab sheet all spare space in this layout.
		setExpandRatio(tabSheet, 1.0F);
	}


	@Override
	protected void createHeader() {
		// Nothing is applied unless the global tab validates; if it fails, validateGlobalPanel has
		// already switched to that tab.
		if (validateGlobalPanel()) {
			usersPanel.refresh();
			licensePanel.save();
			globalPanel.enableAll();
			TorrenexApplication.getInstance().setGlobalConfig(globalConfig);
			exportPanel.applyPendingConfig();
			// Caches are cleared only after the new configuration and the pending import have been
			// applied.
			TorrenexApplication.getInstance().clearCaches();
			// The browser's page title follows the window title at once, not only at the next page load.
			TorrenexApplication.getInstance().updateTitle();
			// The base header is built last, after every tab has been updated.
			super.createHeader();
		}
	}


	private boolean validateGlobalPanel() {
		// Because of the short-circuit, saveAll runs only when all global fields are enabled. If
		// isAllEnabled is false or saveAll returns false, the global tab is shown and false is
		// returned.
		if (!globalPanel.isAllEnabled() || !globalPanel.saveAll()) {
			tabSheet.setSelectedTab(globalPanel);
			return false;
		} else {
			return true;
		}
	}


	@Override
	protected void updateHeaderText() {
		// This calls the base createHeader directly, so refreshing the header text skips the
		// validate-and-apply steps of this class's override.
		super.createHeader();
	}


	@Override
	protected String getTitle() {
		return "General Settings";
	}

	@Override
	public void refreshTriggered() {
		super.refreshTriggered();
		final Component panel = tabSheet.getSelectedTab();
		refreshTab(panel);
	}

	private void refreshTab(Component panel) {
		// A selected tab that is not a ConfigSection is not refreshed.
		if (panel instanceof ConfigSection) ((ConfigSection) panel).refreshTriggered();
	}
}
