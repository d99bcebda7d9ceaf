/*
 * A filter bar backed by the application's default search settings and the standard search options
 * panel, built as soon as it is constructed.
 */
package com.torrenex.web.common.filterbar;

import com.torrenex.data.user.viewsettings.SearchSettings;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.CustomPopupButton;

public class SearchFilterBar extends FilterBar<SearchSettings> {

    public SearchFilterBar(FilterApplier applier) {
        this(applier, "");
    }

    public SearchFilterBar(FilterApplier applier, String idPrefix) {
        super(applier, idPrefix);
        // Runs after the superclass constructor has stored the applier and prefix, since
        // buildLayout uses the prefix for ids.
        buildLayout();
    }

    @Override
    public SearchSettings getSettings() {
        return TorrenexApplication.getInstance().getViewSettings().getDefaultSearchSettings();
    }

    @Override
    protected FilterOptionsPanel<SearchSettings> createOptionsPanel(CustomPopupButton popupButton) {
        return new SearchOptionsPanel(popupButton, this);
    }
}
