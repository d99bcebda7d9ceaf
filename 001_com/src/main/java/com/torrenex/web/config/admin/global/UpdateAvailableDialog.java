/*
 * Shows a dialog announcing that a newer release exists. It lists the installed and new versions
 * from an UpdateInfo, followed by links to the change log and the download page. The content is a
 * label above a two-column grid, and the cancel button is hidden, leaving the dialog purely
 * informational.
 */
package com.torrenex.web.config.admin.global;

import com.torrenex.server.ProductUrls;
import com.torrenex.core.update.UpdateInfo;
import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

public class UpdateAvailableDialog extends ButtonDialog
{
    /**
     * Must be set before initWindow, because buildContent reads it.
     */
    private UpdateInfo updateInfo;

    public UpdateAvailableDialog(UpdateInfo updateInfo)
    {
        this.updateInfo = updateInfo;
        initWindow();
    }

    @Override
    protected void buildContent(VerticalLayout layout)
    {
        layout.setSpacing(true);

        layout.addComponent(new Label("An update for torrenex is available."));

        // The grid fills row by row, a caption and then its value. It starts with one row and
        // grows downward as components are added, ending with four rows.
        GridLayout detailsLayout = new GridLayout(2, 1);
        detailsLayout.setSpacing(true);
        detailsLayout.addComponent(new Label("Installed version:"));
        detailsLayout.addComponent(createVersionLabel(updateInfo.getInstalledVersion(), "version-installed"));
        detailsLayout.addComponent(new Label("New version:"));
        detailsLayout.addComponent(createVersionLabel(updateInfo.getNewVersion(), "version-new"));
        // space() leaves the caption cell empty, so each link sits in the value column beneath the
        // versions.
        detailsLayout.space();
        // ContentMode.HTML is needed for the anchor to render as a link, and target _blank opens
        // it in a new browser window or tab.
        detailsLayout.addComponent(new Label("<a target=\"_blank\" href=\"" + ProductUrls.CHANGELOG_URL + "\">Change log</a>", ContentMode.HTML));
        detailsLayout.space();
        detailsLayout.addComponent(new Label("<a target=\"_blank\" href=\"" + ProductUrls.FILES_URL + "\">Download</a>", ContentMode.HTML));

        layout.addComponent(detailsLayout);
    }

    @Override
    protected void configureButtons(ButtonBar buttonBar)
    {
        super.configureButtons(buttonBar);

        // Cancel is hidden because the dialog offers no choice.
        buttonBar.setCancelVisible(false);
    }

    /**
     * The style name lets the installed and new versions be styled or located separately.
     */
    private Label createVersionLabel(String text, String styleName)
    {
        Label versionLabel = new Label(text);
        versionLabel.addStyleName(styleName);
        return versionLabel;
    }

    @Override
    protected String getTitle()
    {
        return "Update Available";
    }

    @Override
    protected DialogHeader getHeader()
    {
        return new DialogHeader("update.svg", "Update Available");
    }
}
