/*
 * Extends the policy navigation bar with a second dropdown that chooses whether remote origins are
 * split or merged. Both dropdowns sit in the same section, and a change to either one refreshes
 * the data.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.views.data.common.timeline.NavigationBar.NavigationBarSection;
import com.vaadin.data.HasValue;
import com.vaadin.ui.Label;

import java.io.Serializable;

/**
 * Toolbar for the {@link CallTreeView}.
 */
public class RemoteOriginsNavigationBar extends PolicyNavigationBar {

    /** ID of the {@link #dropDown} */
    public static final String DROP_DOWN_ID2 = "remoteOriginsDropDown";

    /**
     * Remote origins selector. It is created in configure, so it is null before that call.
     */
    private EnumShortNameSelect<SplitMerge> dropDown;

    /**
     * Constructs new instance bound to the given view.
     */
    public RemoteOriginsNavigationBar(CallTreeView view) {
        super(view);
    }

    @Override
    protected int getSectionWidth() {
        // Replaces the parent's 1080 in both addSectionIndexes and fitsWidth, so this bar's
        // section uses 1230.
        return 1230;
    }

    @Override
    protected void configure() {
        super.configure();
        dropDown = EnumShortNameSelect.of(SplitMerge.class);
        dropDown.setId(DROP_DOWN_ID2);
        // The value is set before the listener is added, so the default MERGE does not trigger
        // refreshData.
        dropDown.setValue(SplitMerge.MERGE);
        dropDown.addValueChangeListener((HasValue.ValueChangeListener<SplitMerge> & Serializable) (event -> refreshData()));
    }

    @Override
    protected void addPolicyControls(NavigationBarSection section) {
        // Policy controls come first, then the remote origins label and dropdown.
        super.addPolicyControls(section);
        section.addComponentTo(new Label("Remote origins:"));
        section.addComponentTo(dropDown);
    }

    /**
     * @return the selected remote origin grouping level
     */
    public SplitMerge getSelectedOrigin() {
        return dropDown.getValue();
    }

}
