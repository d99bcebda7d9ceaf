package com.torrenex.web.views.inbox;

import com.torrenex.agent.config.base.Bean;
import com.torrenex.data.file.SnapshotFile;
import com.torrenex.data.file.SnapshotFileType;
import com.torrenex.data.user.InboxItem;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.containers.DataContainer;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.common.toolbarkit.ToolbarAction;
import com.torrenex.web.common.toolbarkit.ToolbarPanel;
import com.torrenex.web.common.widgets.WideLabel;
import com.torrenex.web.views.download.DownloadSelector;
import com.vaadin.data.ValueProvider;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.StyleGenerator;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.renderers.AbstractRenderer;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
public class InboxItemSelector extends DownloadSelector<InboxItem> {

    public static final String SELECTOR_ID = "inboxItemSelector";
    public static final String UNREAD_STYLE = "unread";

    private InboxView inboxView;
    private ViewMessageAction detailsAction;
    private Map<InboxItem, SnapshotFile> snapshotCache = Collections.synchronizedMap(new HashMap<>());

    private Grid.Column<InboxItem, Date> dateColumn;

    public InboxItemSelector(InboxView inboxView) {
        this.inboxView = inboxView;
        initSelector();
    }

    @Override
    protected Grid.Column<InboxItem, ?> getSortColumn() {
        return dateColumn;
    }
    
    @Override
    protected Grid.Column<InboxItem, ?> getColumn() {
        return dateColumn;
    }

    @Override
    public String getSelectorId() {
        return SELECTOR_ID;
    }

    @Override
    protected Collection<? extends InboxItem> loadItems() throws RemoteException {
        return TorrenexApplication.getInstance().getRemoteService().getInbox();
    }

    @Override
    protected void saveItems(List<InboxItem> items) throws RemoteException {
        TorrenexApplication.getInstance().getRemoteService().removeInboxItems(getChangeSet());
    }

    @Override
    public Class<InboxItem> getItemClass() {
        return InboxItem.class;
    }

    /**
     * Inbox items have no edit form.
     */
    @Override
    protected boolean isEditSupported() {
        return false;
    }

    @Override
    public String getItemName(boolean plural) {
        return plural ? "inbox items" : "inbox item";
    }
    
    @Override
    protected void showDownloadHint(Grid.Column<InboxItem, ?> column) {
        // only the first selected item is checked
        InboxItem inboxItem = getSelected().iterator().next();
        if (inboxItem.getSnapshotFileId() != null) {
            super.showDownloadHint(column);
        }
        else if (!inboxItem.getMessage().isEmpty()) {
            detailsAction.execute();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void configureGrid(SelectorGrid<InboxItem> table) {
        super.configureGrid(table);
        table.addSelectionListener(e -> selectionChanged());

        dateColumn = table.addColumn((ValueProvider & Serializable) inboxItem -> ((InboxItem) inboxItem).getDate(), (AbstractRenderer) createDateRenderer())
            .setCaption("Date")
            .setWidth(160);
        table.addColumn((ValueProvider & Serializable) inboxItem -> ((InboxItem) inboxItem).getSnapshotFileType(), (ValueProvider & Serializable) snapshotFileType -> ((SnapshotFileType) snapshotFileType) == null ? "Message" : snapshotFileType.toString())
            .setCaption("Type")
            .setWidth(200);
        table.addColumn((ValueProvider & Serializable) inboxItem -> ((InboxItem) inboxItem).getName())
            .setCaption("Name")
            .setExpandRatio(1);
        table.setStyleGenerator((StyleGenerator & Serializable) inboxItem -> ((InboxItem) inboxItem).isItemRead() ? null : UNREAD_STYLE);
    }

    /**
     * Returns the number of unread inbox items
     */
    public int getUnreadCount() {
        int unreadRows = 0;
        for (InboxItem inboxItem : getAllBeans()) {
            if (!inboxItem.isItemRead()) {
                unreadRows++;
            }
        }
        return unreadRows;
    }

    @Override
    protected void onLoaded(Collection<? extends InboxItem> items) {
        super.onLoaded(items);
        updateTabIcon();
    }

    // selected items are marked as read
    @SuppressWarnings("unchecked")
    private void selectionChanged() {
        DataContainer container = getDataContainer();
        SelectorGrid<InboxItem> table = (SelectorGrid<InboxItem>) getSelectorComponent();
        for (InboxItem item : table.getSelectedItems()) {
            if (!item.isItemRead()) {
                item.setItemRead(true);
                container.refreshItem(item);
            }
        }
        updateTabIcon();
    }

    private void updateTabIcon() {
        inboxView.updateTabIcon();
    }

    protected boolean hasSnapshot(InboxItem item) {
        return item.getSnapshotFileId() != null;
    }

    // snapshot files are fetched once per item and cached
    protected SnapshotFile loadSnapshotFile(InboxItem item) {
        SnapshotFile snapshotFile = null;
        if (item.getSnapshotFileId() != null && item.getSnapshotFileId() != 0) {
            snapshotFile = snapshotCache.get(item);
            if (snapshotFile == null) {
                try {
                    snapshotFile = TorrenexApplication.getInstance().getRemoteService().getSnapshotFile(item.getSnapshotFileId());
                    snapshotCache.put(item, snapshotFile);
                }
                catch (RemoteException e) {
                    TorrenexApplication.showConnectionError(e);
                }
            }
        }
        return snapshotFile;
    }

    @Override
    protected void createActions() {
        super.createActions();
        detailsAction = new ViewMessageAction(this);
    }

    @Override
    protected void addToolbarActions(ToolbarPanel toolbar) {
        super.addToolbarActions(toolbar);
        toolbar.addToolbarButton(detailsAction);
    }

    @Override
    protected void addActions(List<ToolbarAction> items, Set<InboxItem> selectedBeans) {
        super.addActions(items, selectedBeans);
        if (selectedBeans.size() == 1 && !selectedBeans.iterator().next().getMessage().isEmpty()) {
            items.add(detailsAction);
        }
    }

    @Override
    protected void updateActionStates() {
        super.updateActionStates();
        Set<InboxItem> selected = getSelected();
        int size = selected.size();
        detailsAction.setEnabled(size == 1 && !selected.iterator().next().getMessage().isEmpty());
    }

    public void showMessage(InboxItem inboxItem) {
        new ShowMessageDialog(inboxItem.getMessage()).open();
    }

    @Override
    public void updateSelection() {
        super.updateSelection();
        updateTabIcon();
    }

    @Override
    protected void decorateBottom(VerticalLayout parent) {
        super.decorateBottom(parent);
        WideLabel label = new WideLabel("The inbox notifies you about new messages and snapshots. If you delete a snapshot from the inbox, it is still available in the data views. In the \"Snapshot Files\" view you can permanently delete snapshots.", ContentMode.HTML);
        parent.addComponent(label);
        Button button = new Button("Show all snapshots in the \"Data Views\" section");
        button.addStyleName("link");
        button.addClickListener((Button.ClickListener & Serializable) event -> inboxView.showSnapshots());
        parent.addComponent(button);
    }

    @Override
    protected boolean hasFile(InboxItem bean) {
        return hasSnapshot(bean);
    }

    @Override
    protected SnapshotFile getSnapshotFile(InboxItem bean) {
        return loadSnapshotFile(bean);
    }

}
