/*
 * A filter bar without an id prefix, backed by the application's default search settings and the
 * standard search options panel.
 */
package com.torrenex.web.common.filterbar;

import com.torrenex.data.user.viewsettings.SearchSettings;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.CustomPopupButton;

public class DefaultSearchFilterBar extends FilterBar<SearchSettings> {

    public DefaultSearchFilterBar(FilterApplier applier) {
        // The layout is not built here; buildLayout must run before the bar is used.
        super(applier, "");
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
