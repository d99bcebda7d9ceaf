/*
 * Plain search options panel that builds itself once the superclass has stored the owner bar it
 * loads settings from.
 */
package com.torrenex.web.common.filterbar;

import com.torrenex.data.user.viewsettings.SearchSettings;
import com.torrenex.web.common.CustomPopupButton;

public class SearchOptionsPanel extends FilterOptionsPanel<SearchSettings> {

    public SearchOptionsPanel(CustomPopupButton popupButton, FilterBar<SearchSettings> filterBar) {
        super(popupButton, filterBar);
        build();
    }
}
