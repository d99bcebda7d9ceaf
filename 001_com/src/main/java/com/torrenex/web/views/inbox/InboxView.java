package com.torrenex.web.views.inbox;

import com.torrenex.b.inbox.InboxType;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.InboxEventHandler;
import com.torrenex.web.application.events.ThemeAware;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.views.TelemetryNavigator;
import com.torrenex.web.views.data.common.DataView;
import com.torrenex.web.views.data.snapshotfiles.SnapshotFilesView;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.util.Set;

@SuppressWarnings("serial")
public class InboxView extends DataView implements InboxEventHandler, ThemeAware {
    
    public static final String TITLE = "Inbox";
    
    public static final String INBOX_ID = "inbox";
    
	private InboxItemSelector inboxSelector;
    private TelemetryNavigator host;
    
    public InboxView(TelemetryNavigator host) {
        super(TITLE);
        this.host = host;

        inboxSelector = new InboxItemSelector(this);

        VerticalLayout layout = new CompactLayout();
        layout.setSizeFull();
        layout.addComponent(inboxSelector);
        layout.setExpandRatio(inboxSelector, 1);
        setContent(layout);
        
        TorrenexApplication.getInstance().addThemeListener(this);
    }
    
    @Override
    public void themeChanged() {
    	updateTabIcon();
    }
    
    @Override
    public void updateData() {
        inboxSelector.updateSelection();
    }
    
    // the tab icon shows the number of unread items
    public void updateTabIcon() {
        TabSheet.Tab tab = host.getTabSheet().getTab(this);
        // The selector loads while this view is built, before the navigator gives it its tab; the
        // icon is set when the view is shown (updateData).
        if (tab == null) {
            return;
        }
    	int unreadCount = inboxSelector.getUnreadCount();
        Resource icon = unreadCount == 0 ? IconSet.DOWNLOAD2 : MailIcon.getIcon(unreadCount);
        tab.setIcon(icon);
	}

	public void showSnapshots() {
        host.showView(SnapshotFilesView.class);
    }
    
    @Override
    public String getHistoryTargetId() {
        return INBOX_ID;
    }

	@Override
	public void handleEvents(Set<InboxType> inboxTypes) {
		if (inboxTypes.contains(InboxType.INBOX)) {
			updateData();
		}
	}

}
