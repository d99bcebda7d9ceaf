/*
 * Header help menu: createHelpButton wraps a HelpPopup in a popup button, and the popup holds one
 * section of documentation links and one of support links. Documentation links resolve through the
 * disableHelp setting: when it is false they stay relative paths served by this application, and
 * when it is true they point to the external help site.
 */
package com.torrenex.web.application.main;

import com.torrenex.server.Settings;
import com.torrenex.web.common.widgets.ExternalLink;
import com.torrenex.web.common.widgets.HelpLabel;
import com.torrenex.web.common.widgets.SectionLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import org.vaadin.hene.popupbutton.PopupButton;

public class HelpPopup extends SectionLayout
{
    public static final String HELP_POPUP_ID = "helpPopup";
    public static final String HELP_DROP_DOWN_ID = "helpDropDown";

    public static PopupButton createHelpButton()
    {
        // No caption, so the button shows only the help icon.
        PopupButton helpButton = new PopupButton(null);
        helpButton.setIcon(HelpLabel.HELP_ICON);
        helpButton.setContent(new HelpPopup());
        helpButton.setId(HELP_DROP_DOWN_ID);
        return helpButton;
    }

    public HelpPopup()
    {
        setId(HELP_POPUP_ID);
        addComponent(createDocLinks());
        addComponent(createSupportLinks());
    }

    private Component createDocLinks()
    {
        VerticalLayout docLayout = createSection(true);
        docLayout.addComponent(new ExternalLink("HTML help",
                resolveDocUrl("doc/main/introduction.html")));
        docLayout.addComponent(new ExternalLink("Download PDF manual",
                resolveDocUrl("doc/torrenex.pdf")));
        // The Javadoc link uses different internal and external paths, unlike the other
        // documentation links, which share one path.
        docLayout.addComponent(new ExternalLink("API Javadoc",
                resolveUrl("javadoc/doc", "api/doc")));
        return docLayout;
    }
    
    private String resolveDocUrl(String internalUrl)
    {
        // One path serves both cases, e.g. "doc/torrenex.pdf" either stays as it is or is appended
        // to the external help base.
        return resolveUrl(internalUrl, internalUrl);
    }

    private String resolveUrl(String internalUrl, String externalUrl)
    {
        // The setting is read as each link is built and defaults to false, so without it the
        // internal paths are used.
        if (Settings.getBoolean("disableHelp", false))
        {
            return "https://www.vendor.example/resources/torrenex/help/"
                    + externalUrl;
        }
        else
        {
            return internalUrl;
        }
    }

    private Component createSupportLinks()
    {
        VerticalLayout supportLayout = createSection(false);
        supportLayout.addComponent(new ExternalLink("Request support",
                "https://www.vendor.example/support/supportRequest"));
        supportLayout.addComponent(new ExternalLink("Report a bug",
                "https://www.vendor.example/support/bugReport"));
        return supportLayout;
    }

}
