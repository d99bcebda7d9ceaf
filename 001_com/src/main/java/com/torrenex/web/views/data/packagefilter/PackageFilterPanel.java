/*
 * Package filter bar that reads and writes the PackageSearchSettings held in the application's
 * view settings. It accepts several terms, and its options popup is a PackageFilterOptions. Each
 * term passes through transformTerm, which adds a leading "^" when match-starts-with is on.
 */
package com.torrenex.web.views.data.packagefilter;

import com.torrenex.data.user.viewsettings.PackageSearchSettings;
import com.torrenex.data.user.viewsettings.SearchSettings;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.CustomPopupButton;
import com.torrenex.web.common.filterbar.FilterApplier;
import com.torrenex.web.common.filterbar.FilterBar;
import com.torrenex.web.common.filterbar.FilterOptionsPanel;

import org.intellij.lang.annotations.Language;

public class PackageFilterPanel extends FilterBar {

	public PackageFilterPanel(FilterApplier filterApplier) {
		super(filterApplier, "");
		buildLayout();
	}

    @Override
    public SearchSettings getSettings() {
        // Returns the package-specific settings, so the base bar and the options panel share the
        // same object.
        return getPackageSettings();
    }

    public PackageSearchSettings getPackageSettings() {
        // Fetched again on each call, so a change saved by the options panel takes effect at the
        // next transformTerm.
        return TorrenexApplication.getInstance().getViewSettings().getPackageSearchSettings();
    }

	@Override
	protected FilterOptionsPanel<PackageSearchSettings> createOptionsPanel(CustomPopupButton optionsButton) {
		return new PackageFilterOptions(optionsButton, this);
	}

	@Override
	protected boolean isMultiTerm() {
		return true;
	}

	@Override
	protected String transformTerm(String term) {
		final PackageSearchSettings packageSettings = getPackageSettings();
		// With the option on, "com.mycorp." becomes "^com.mycorp."; a term already starting with
		// "^" is left as it is, so the prefix is never doubled.
		if (packageSettings.isMatchStartsWith() && !term.startsWith("^")) {
			return "^" + term;
		}
		return term;
	}

	@Override
	protected String getLabelText() {
		return "Package filter:";
	}

	@Override
	@Language("HTML")
	protected String getHelpHtml() {
		return "Enter a <b>comma-separated list of packages</b> that will be included recursively.<br/>" +
				"Exclusions are prefixed with a minus sign, e.g. <tt>com.mycorp.,-com.mycorp.excluded</tt><br/>"
				+ 
				"To better understand the call structure, the first excluded node between included nodes is always shown.";
	}
}
