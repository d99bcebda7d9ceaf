/*
 * Root of a user's view settings, grouping the VM panel, search, dashboard and export sections
 * into one serializable object. Every section is built at construction, so each getter returns a
 * populated default on a fresh instance. The default, log and package search settings are separate
 * objects, so changing one leaves the others alone. Setters swap in a whole section object instead
 * of copying its fields.
 */
package com.torrenex.data.user.viewsettings;

import java.io.Serializable;

public class ViewSettings implements Serializable {
	
	/**
	 * VmPanelSettings is built here through its no-argument constructor, so that class must keep
	 * one.
	 */
	private VmPanelSettings vmPanelSettings = new VmPanelSettings();
	private SearchSettings defaultSearchSettings = new SearchSettings();
	private LogSearchSettings logSearchSettings = new LogSearchSettings();
	private PackageSearchSettings packageSearchSettings = new PackageSearchSettings();
	private DashboardSettings dashboardSettings = new DashboardSettings ();
	private ExportSettings exportSettings = new ExportSettings();

	public VmPanelSettings getVmPanelSettings() {
		return vmPanelSettings;
	}
	
	public void setVmPanelSettings(VmPanelSettings vmPanelSettings) {
		this.vmPanelSettings = vmPanelSettings;
	}
	
	public SearchSettings getDefaultSearchSettings() {
		return defaultSearchSettings;
	}
	
	public void setDefaultSearchSettings(SearchSettings defaultSearchSettings) {
		this.defaultSearchSettings = defaultSearchSettings;
	}
	
	public LogSearchSettings getLogSearchSettings() {
		return logSearchSettings;
	}
	
	public void setLogSearchSettings(LogSearchSettings logSearchSettings) {
		this.logSearchSettings = logSearchSettings;
	}
	
	public PackageSearchSettings getPackageSearchSettings() {
		return packageSearchSettings;
	}
	
	public void setPackageSearchSettings(PackageSearchSettings packageSearchSettings) {
		this.packageSearchSettings = packageSearchSettings;
	}
	
	public DashboardSettings getDashboardSettings() {
		return dashboardSettings;
	}
	
	public void setDashboardSettings(DashboardSettings dashboardSettings) {
		this.dashboardSettings = dashboardSettings;
	}
	
	public ExportSettings getExportSettings() {
		return exportSettings;
	}

	public void setExportSettings(ExportSettings exportSettings) {
		this.exportSettings = exportSettings;
	}

}
