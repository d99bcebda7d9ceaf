/*
 * Hosts the method-sampling screen: a navigation bar, a transaction detail strip and a content
 * area that switches between two info panels and a tabbed sample view. Loading takes two server
 * round trips. A request by transaction and time, or by moving the current cursor in a direction,
 * returns a SampleCursor. showSamples then stores that cursor, refreshes the bar and fetches the
 * SampleData only when the cursor reports data. The cursor, transaction and event type are shared
 * state that the other sample widgets read back through the getters. Remote errors are shown to
 * the user instead of being thrown.
 */
package com.torrenex.web.views.data.sample;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.util.Direction;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.widgets.AttachingContainer;
import com.torrenex.web.views.data.DataViewContext;
import com.torrenex.web.views.data.common.DataView;
import com.torrenex.web.views.data.common.timeline.InfoView;
import com.torrenex.web.views.widgets.MessagePanel;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * Main view for inspecting method samples.
 */
public class MethodSamplingView extends DataView implements ClientActionHandler, SampleViewHost {
    public static final String TITLE = "Method Sampling";

    public static final String HISTORY_ID = "sampling";

    private AttachingContainer contentHolder;
    private MessagePanel noSamplesView;
    private MessagePanel noTransactionView;

    private SampleNavigationBar timeSelector;
    private TransactionDetailDisplay transactionDetail;

    /**
     * Null until the first showSamples; replaced on every load, including loads that turn out to
     * have no data.
     */
    private SampleCursor cursor;
    private TransactionInfo transaction;
    private PolicyEventType eventType;
    
    private SampleTabsView dataView;

    /**
     * The view starts on the no-transaction panel, and the final refresh runs while cursor and
     * transaction are still null.
     */
    public MethodSamplingView(DataViewContext context) {
        super(TITLE,context);
        dataView= new SampleTabsView(this, false);
        timeSelector = new SampleNavigationBar(this);
        transactionDetail = new TransactionDetailDisplay(this);
        contentHolder = new AttachingContainer();
        noSamplesView = new InfoView("No method samples were found.");
        noTransactionView = new InfoView("No transaction has been selected. Click on \"Choose Transaction\" above to proceed.");
        VerticalLayout layout = new VerticalLayout();
        layout.addStyleName("small-margin");
        layout.setSizeFull();
        layout.addComponent(timeSelector);
        layout.addComponent(transactionDetail);
        layout.addComponent(contentHolder);
        // Ratio 1 gives the content area all leftover height, so the bar and detail strip keep
        // their natural size.
        layout.setExpandRatio(contentHolder, 1);
        setContent(layout);
        contentHolder.setContent(noTransactionView);
        timeSelector.refresh();
    }

    public SampleCursor getCursor() {
        return cursor;
    }

    /**
     * Returns the selected transaction.
     */
    public TransactionInfo getTransaction() {
        return transaction;
    }
    
    public PolicyEventType getEventType() {
        return eventType;
    }
    
    public SampleTabsView getDataView() {
        return dataView;
    }

    @Override
    public void onSampleChanged(ExportSource exporter) {
        // Parameters are added only when a transaction is set; the type is its enum constant name
        // in lower case, so a constant named ABC is exported as abc.
        addTransactionParams(exporter);
        // The selected time in milliseconds is wrapped as a Date for the export.
        exporter.addParameter("time", new Date(timeSelector.getSelectedTimeMillis()));
    }

    protected void addTransactionParams(ExportSource exporter) {
        if(transaction!=null) {
            exporter.addParameter("transaction",transaction.getName());
            exporter.addParameter("transactionType", transaction.getType().name().toLowerCase());
        }
        
    }

    public void loadTransactionSamples(TransactionInfo newTransaction, PolicyEventType type, long time, TransactionTreeInterval filter) {
        // Transaction and type are stored before the remote call, so later loadSamplesAt and
        // loadNextSamples calls and the getters see them even if this call fails.
        transaction = newTransaction;
        eventType = type;
        try {
            // Only this entry point passes a tree-interval filter; loadSamplesAt always sends
            // null.
            showSamples(getServerConnection().getTransactionSamples(transaction,eventType,getSelectedVm(),time, filter));
        } catch (RemoteException e) {
            TorrenexApplication.showConnectionError(e);
        }
    }
    
    @Override
    public void updateData() {
        timeSelector.refresh();
    }

    public void loadSamplesAt(long time) {
        try {
            // Reuses the transaction and event type from the last loadTransactionSamples call,
            // without a filter.
            showSamples(getServerConnection().getTransactionSamples(transaction,eventType,getSelectedVm(),time, null));
        } catch (RemoteException e) {
            TorrenexApplication.showConnectionError(e);
        }
    }

    public void loadNextSamples(Direction direction) {
        SampleCursor cursor = this.cursor;
        try {
            // The server moves the stored cursor in the given direction and returns a new cursor,
            // which replaces it. If nothing was loaded yet, the null field is passed as is.
            showSamples(getServerConnection().filterSamples(cursor,direction));
        } catch (RemoteException e) {
            TorrenexApplication.showConnectionError(e);
        }
    }

    private void showSamples(SampleCursor newCursor) {
        // The cursor is stored and the bar refreshed before the data check, so the bar shows the
        // new position even when there is no data or the second fetch fails.
        this.cursor = newCursor;
        timeSelector.refresh();
        if(!newCursor.isDataAvailable()) {
            // Only the content area changes here; the detail strip and tabs keep their previous
            // contents.
            contentHolder.setContent(noSamplesView);
        }else {
            try {
                SampleData data = getServerConnection().getSamples(newCursor);
                // The detail strip is updated before the tabs get the data and are put in the
                // content area.
                transactionDetail.setDetail(data.getTransactionDetail());
                dataView.setData(data);
                contentHolder.setContent(dataView);
            } catch (RemoteException e) {
                TorrenexApplication.showConnectionError(e);
            }
        }
    }
    
    public void recordSamples(int count) {
        try{
            // Asks the server to record count new samples for the current transaction on the
            // selected VM. The notification appears only if this call returns normally.
            getServerConnection().setTransactionLimit(getSelectedVm(),transaction,count);
            Notification.show("The request to record "+count+" new samples has been accepted.");
        } catch (RemoteException e) {
            TorrenexApplication.showConnectionError(e);
        } catch (SecurityException e) {
            // A SecurityException gets its own error display, separate from connection errors.
            UiUtils.showSecurityError(e);
        }
    }
    
    @Override
    public void clientSideAction(String action, int col) {
        Component content = contentHolder.getContent();
        // Actions are forwarded only when the current content handles them; otherwise they are
        // dropped.
        if(content instanceof ClientActionHandler) {
            ((ClientActionHandler)content).clientSideAction(action,col);
        }
        
    }

    @Override
    public String getHistoryTargetId() {
        return HISTORY_ID;
    }

    @Override
    public void vmSelectionChanged() {
        super.vmSelectionChanged();
        long selectedTime = timeSelector.getSelectedTimeMillis();
        // The view reloads at the same time for the newly selected VM only when the bar has a
        // positive selected time; otherwise the content stays as it was.
        if(selectedTime>0) {
            loadSamplesAt(selectedTime);
        }
    }

}
