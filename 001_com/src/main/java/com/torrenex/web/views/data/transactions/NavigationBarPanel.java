/*
 * Policy navigation bar that also shows a transaction chooser for the probe hot spots view.
 * configure creates the chooser, and addSection appends it after the section's controls.
 */
package com.torrenex.web.views.data.transactions;

import com.torrenex.web.common.UiUtils;
import com.torrenex.web.views.data.common.timeline.NavigationBar.NavigationBarSection;

/**
 * Toolbar panel containing transaction dropdown list.
 */
public class NavigationBarPanel extends PolicyNavigationBar {

    private TransactionChooser content;

    /**
     * Constructs new instance.
     */
    public NavigationBarPanel(ProbeHotspotsChooser parent) {
        super(parent);
    }

    /**
     * @return the content panel
     */
    public TransactionChooser getContent() {
        return content;
    }

    @Override
    protected void configure() {
        super.configure();
        // The cast holds because the constructor only accepts a ProbeHotspotsChooser as the view.
        content = new TransactionChooser((ProbeHotspotsChooser) getTransactionView());
        content.setMargin(UiUtils.TOP_MARGIN);
        content.addStyleName("small-margin");
    }

    @Override
    protected void addSection(NavigationBarSection section) {
        super.addSection(section);
        // Relies on configure having run first; otherwise content is still null here.
        addComponent(content);
    }

}
