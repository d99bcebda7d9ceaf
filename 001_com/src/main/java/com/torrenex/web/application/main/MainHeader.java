/*
 * Top bar of the main window: a row of navigation, user, server, settings and help buttons, an
 * optional clock label above it, and purchase and trial banners on large views. It listens for
 * application events to keep the user caption and purchase banner current, and MainWindow switches
 * its controls on and off through setControlsEnabled. The menu row is rebuilt by an ActionSwitcher
 * callback whenever the view size changes, and bannerLinks keeps the most recently added banner of
 * each type so later visibility and enable calls can reach it.
 */
package com.torrenex.web.application.main;

import com.torrenex.data.user.User;
import com.torrenex.server.ProductUrls;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ApplicationEvent;
import com.torrenex.web.application.events.ApplicationEventListener;
import com.torrenex.web.application.main.addvms.AddVmsButton;
import com.torrenex.web.application.main.addvms.ThemeSwitcherButton;
import com.torrenex.web.common.responsive.ActionSwitcher;
import com.torrenex.web.common.responsive.Orientation;
import com.torrenex.web.common.responsive.ViewSize;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.Spacer;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Page;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.VerticalLayout;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.TimeZone;

import org.vaadin.hene.popupbutton.PopupButton;

public class MainHeader extends HorizontalLayout
        implements ApplicationEventListener
{
    public static final String MAIN_HEADER_ID = "mainHeader";

    private ThemeSwitcherButton navigation;
    private PopupButton userButton;
    private PopupButton settingsButton;
    private PopupButton helpButton;
    private AddVmsButton serverMenu;
    private Label timeLabel;
    /**
     * An entry exists only once that banner has been added, so lookups can return null.
     */
    private EnumMap<BannerType, BannerEntry> bannerLinks = new EnumMap<>(
            BannerType.class);

    public MainHeader()
    {
        setWidthFull();
        setMargin(true);
        setStyleName("main-header");
        setId(MAIN_HEADER_ID);
        
        Spacer.addHorizontalSpacer(this);
        navigation = new ThemeSwitcherButton();
        userButton = UserInfoPopup.createButton();
        serverMenu = new AddVmsButton();
        settingsButton = SettingsPopup.createButton();
        helpButton = HelpPopup.createHelpButton();
        
        VerticalLayout layout = createLayout();
        addComponent(layout);
        setComponentAlignment(layout, Alignment.BOTTOM_LEFT);
        
        // The header registers itself as a listener at construction, so events fired before that
        // are not seen.
        TorrenexApplication.getInstance().addDataListener((ApplicationEventListener) this);
    }

    private VerticalLayout createLayout()
    {
        VerticalLayout layout = new CompactLayout();
        layout.setSizeUndefined();
        // The server offset comes from the JVM default zone at the current instant and the browser
        // reports its own offset, both in milliseconds with daylight saving included; e.g. a
        // server at UTC+0 and a browser at UTC+1 differ by 3600000, so the clock is shown.
        // Integration tests skip this clock.
        if (TimeZone.getDefault()
                .getOffset(System.currentTimeMillis()) != Page.getCurrent()
                        .getWebBrowser()
                        .getTimezoneOffset()
                && !TorrenexApplication.getInstance().isIntegrationTest())
        {
            // the client timezone differs from the server timezone
            timeLabel = new Label();
            timeLabel.setStyleName("main-header-text");
            timeLabel.setSizeUndefined();
            layout.addComponent(timeLabel);
            layout.setComponentAlignment(timeLabel, Alignment.MIDDLE_RIGHT);
            // Filled at once so the label is not empty until the next updateTime call.
            updateTime();
        } else if(Page.getCurrent().getLocation().toString().contains("showTime")) {
            timeLabel = new Label();
            timeLabel.setStyleName("main-header-text");
            timeLabel.setSizeUndefined();
            layout.addComponent(timeLabel);
            layout.setComponentAlignment(timeLabel, Alignment.MIDDLE_RIGHT);
            updateTime();
        }
        layout.addComponent(createMenuRow());
        return layout;
    }
    
    /**
     * Button row of the header, rebuilt whenever the view size changes.
     */
    private HorizontalLayout createMenuRow()
    {
        HorizontalLayout menuLayout = new HorizontalLayout();
        // The callback may run repeatedly, so clearing the row first stops buttons from being
        // added twice; banners are appended only for ViewSize.LARGE.
        new ActionSwitcher(this, Orientation.HORIZONTAL, 580, (ViewSize size) ->
        {
            menuLayout.removeAllComponents();
            addAligned(navigation, menuLayout);
            addAligned(userButton, menuLayout);
            addAligned(serverMenu, menuLayout);
            addAligned(settingsButton, menuLayout);
            addAligned(helpButton, menuLayout);
            if (size == ViewSize.LARGE)
            {
                // Integration tests get no banners; demo mode adds the trial banner before the
                // purchase banner.
                if (!TorrenexApplication.getInstance().isIntegrationTest())
                {
                    if (TorrenexApplication.getInstance().isDemoMode())
                    {
                        addBanner(BannerType.TRIAL, menuLayout);
                    }
                    addBanner(BannerType.PURCHASE, menuLayout);
                }
                // Visibility is applied right after the banners are created rather than waiting
                // for a LICENSES_UPDATED event.
                updatePurchaseBanner();
            }
        });
        return menuLayout;
    }

    private void addBanner(BannerType type, HorizontalLayout menuLayout)
    {
        Label separator = new Label();
        separator.setStyleName("header-separator");
        menuLayout.addComponent(separator);
        // A separator label precedes each banner link, and both go into one BannerEntry so they
        // hide and show together; "_blank" opens the link in a new browser window or tab.
        Link link = new Link(type.getLabel(), new ExternalResource(type.getUrl()));
        link.addStyleName("banner");
        link.setTargetName("_blank");
        addAligned(link, menuLayout);
        // put replaces any earlier entry of the same type, so the map tracks the banner from the
        // newest rebuild.
        bannerLinks.put(type, new BannerEntry(separator, link));
    }

    private void addAligned(Component component, HorizontalLayout menuLayout)
    {
        menuLayout.addComponent(component);
        menuLayout.setComponentAlignment(component, Alignment.MIDDLE_LEFT);
    }

    @Override
    public void onEvent(ApplicationEvent applicationEvent)
    {
        // LOGGED_IN and USER_MODIFIED share one branch; every other event type is ignored.
        switch (applicationEvent.getType())
        {
        case LOGGED_IN:
        case USER_MODIFIED:
            updateUserCaption();
            break;
        case LOGGED_OUT:
            userButton.setCaption("<not logged in>");
            break;
        case LICENSES_UPDATED:
            updatePurchaseBanner();
            break;
        default:
            // ignored
        }
    }

    private void updatePurchaseBanner()
    {
        // Null when no purchase banner was ever added, e.g. in integration tests or before a large
        // layout.
        BannerEntry bannerEntry = bannerLinks.get(BannerType.PURCHASE);
        if (bannerEntry != null)
        {
            // Visible when the application has a license or a trial license; with neither, both
            // banner and separator are hidden.
            boolean visible = TorrenexApplication.getInstance().hasLicense()
                    || TorrenexApplication.getInstance().isTrialLicense();
            bannerEntry.setVisible(visible);
        }
    }

    private void updateUserCaption()
    {
        User user = TorrenexApplication.getInstance().getUser();
        String fullName = user.getFullName();
        // Falls back to the login name when the full name is null or empty, e.g. a user whose full
        // name is "" is shown by login name.
        userButton.setCaption(fullName != null && !fullName.isEmpty() ? fullName
                : user.getLoginName());
    }
    
    public void setControlsEnabled(boolean enabled)
    {
        serverMenu.setEnabled(enabled);
        userButton.setEnabled(enabled);
        settingsButton.setEnabled(enabled);
        helpButton.setEnabled(enabled);
        // timeLabel is null when the clock was not created.
        if (timeLabel != null)
        {
            timeLabel.setEnabled(enabled);
        }
        for (BannerEntry e : bannerLinks.values())
        {
            // Only the banner links are disabled; their separators are left as they are.
            e.setLinkEnabled(enabled);
        }
    }
    
    public void updateTime()
    {
        if (timeLabel != null)
        {
            // Hours and minutes in the JVM default time zone followed by the zone name, e.g.
            // "14:05 CET".
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm z");
            timeLabel.setValue(sdf.format(new Date()));
        }
    }

    private enum BannerType
    {
        TRIAL("Free trial download", ProductUrls.TRIAL_URL),
        PURCHASE("Purchase", ProductUrls.ORDER_URL);

        private String label;
        private URL url;

        private BannerType(String label, URL url)
        {
            this.label = label;
            this.url = url;
        }

        public String getLabel()
        {
            return label;
        }

        public URL getUrl()
        {
            return url;
        }
    }

    /**
     * Pairs a banner link with the separator placed before it.
     */
    private static class BannerEntry
    {
        private Label separator;
        private Link link;

        private BannerEntry(Label separator, Link link)
        {
            this.separator = separator;
            this.link = link;
        }

        public void setVisible(boolean visible)
        {
            separator.setVisible(visible);
            link.setVisible(visible);
        }
        
        public void setLinkEnabled(boolean enabled)
        {
            link.setEnabled(enabled);
        }
    }
}
