package com.torrenex.web.views.data.transactions;

import com.torrenex.web.views.data.common.transactiontree.TransactionTreeNavigationBar;
import com.torrenex.web.common.widgets.EnumShortNameSelect;
import com.torrenex.web.views.data.common.timeline.AbstractTransactionView;
import com.torrenex.web.views.data.common.timeline.NavigationBar;
import com.torrenex.web.views.data.common.timeline.NavigationBar.NavigationBarSection;
import com.vaadin.data.HasValue;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.util.List;

/**
 * Navigation bar with a selector for the policy view mode
 */
public class PolicyNavigationBar extends TransactionTreeNavigationBar {

    /** ID of the {@link #policyDropDown} */
    public static final String DROP_DOWN_ID = "policyViewOptionDropDown";

    private EnumShortNameSelect<PolicyViewMode> policyDropDown;

    /**
     * Constructs new instance bound to the given view.
     */
    public PolicyNavigationBar(AbstractTransactionView<?> view) {
        super(view);
    }

    @Override
    protected void addSectionIndexes(List<Integer> widths) {
        super.addSectionIndexes(widths);
        widths.add(getSectionWidth());
    }

    protected int getSectionWidth() {
        return 1080;
    }

    @Override
    protected void addSection(NavigationBarSection section) {
        // The controls must be in the section before the width check, so the check measures the
        // full section.
        addPolicyControls(section);
        // When the section sits before the width index it is shrunk and rebuilt into a compact
        // layout.
        if (fitsWidth(section)) {
            section.shrink();
            section.rebuild();
        }
        super.addSection(section);
    }

    @Override
    public boolean isVisible(NavigationBarSection section) {
        // Sections that fit the width are hidden here, because they are shown through the shrunk
        // layout instead.
        return super.isVisible(section) && !fitsWidth(section);
    }

    private boolean fitsWidth(NavigationBarSection section) {
        return section.isBeforeIndex(getSectionWidth());
    }

    @Override
    protected void configure() {
        super.configure();
        policyDropDown = EnumShortNameSelect.of(PolicyViewMode.class);
        policyDropDown.setId(DROP_DOWN_ID);
        // No starting value is set here, so getPolicy may be null until one is chosen, unless the
        // widget sets its own default.
        policyDropDown.addValueChangeListener((HasValue.ValueChangeListener<PolicyViewMode> & Serializable) (event -> refreshData()));
    }

    /**
     * Adds labels and combo boxes to a navigation bar section
     *
     * @param section section to add the fields to
     */
    protected void addPolicyControls(NavigationBarSection section) {
        section.addComponentTo(new Label("Policies:"));
        section.addComponentTo(policyDropDown);
    }

    /**
     * @return the selected policy view mode
     */
    public PolicyViewMode getPolicy() {
        return policyDropDown.getValue();
    }

    /**
     * @return note for split policies, or {@code null} if policies are merged
     */
    public String getSplitNote() {
        if (getPolicy() == PolicyViewMode.SPLIT) {
            // The text is shown only for SPLIT, because merged values already match across VMs.
            return "The shown values are for all policies combined. Policy splitting is not tracked across different VMs. To get matching numbers, switch the policy selector to \"Merged\"";
        }
        return null;
    }

}
