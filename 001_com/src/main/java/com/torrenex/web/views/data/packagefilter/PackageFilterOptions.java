/*
 * Options popup for the package filter. It adds two checkboxes and maps them to the
 * remove-intermediate and match-starts-with flags of PackageSearchSettings. Loading and saving
 * call the base class first, then copy the checkbox values in each direction.
 */
package com.torrenex.web.views.data.packagefilter;

import com.torrenex.data.user.viewsettings.PackageSearchSettings;
import com.torrenex.web.common.CustomPopupButton;
import com.torrenex.web.common.filterbar.FilterBar;
import com.torrenex.web.common.filterbar.FilterOptionsPanel;
import com.vaadin.ui.CheckBox;

public class PackageFilterOptions extends FilterOptionsPanel<PackageSearchSettings> {

    private CheckBox removeIntermediateCheckBox;

	private CheckBox matchStartsWithCheckBox;

	public PackageFilterOptions(CustomPopupButton optionsButton, FilterBar filterBar) {
		super(optionsButton, filterBar);
		// build is called once the base constructor has run, so the popup content is created after
		// the button and filter bar are set.
		build();
	}

	@Override
	protected void loadSettings(PackageSearchSettings packageSettings) {
	    super.loadSettings(packageSettings);
		// The checkboxes must already exist from fillContent, or these calls fail on null fields.
		removeIntermediateCheckBox.setValue(packageSettings.isRemoveIntermediateNodes());
		matchStartsWithCheckBox.setValue(packageSettings.isMatchStartsWith());
	}

	@Override
	protected void saveSettings(PackageSearchSettings packageSettings) {
	    super.saveSettings(packageSettings);
		packageSettings.setRemoveIntermediateNodes(removeIntermediateCheckBox.getValue());
		packageSettings.setMatchStartsWith(this.matchStartsWithCheckBox.getValue());
	}

    @Override
    protected void fillContent() {
        // The checkboxes are created and added before the base content, so they come before
        // whatever the base class adds.
        removeIntermediateCheckBox = new CheckBox("Remove intermediate nodes");
        matchStartsWithCheckBox = new CheckBox("Match starts with");
        addComponent(removeIntermediateCheckBox);
        addComponent(matchStartsWithCheckBox);
        super.fillContent();
    }
}
