/*
 * Browses the MBeans of one VM: an ObjectNameTree on one side and a content panel that shows
 * either a placeholder or an MBeanDetailView for the selected MBean. setVm stores the VM and loads
 * the MBean names into the tree. Each tree selection change calls refreshContent, which reads the
 * selected MBean's attributes from the agent service and passes them to the detail view. The
 * detail view calls back into setAttributeValue and invokeOperation, which act on the currently
 * selected MBean of the stored VM. A ComponentSwitcher rebuilds the layout when the width crosses
 * 920 px, and the same tree, filter bar and content panel are reused each time.
 */
package com.torrenex.web.config.common.mbean;

import com.torrenex.agent.mbean.ErrorInfo;
import com.torrenex.agent.mbean.MBeanResult;
import com.torrenex.agent.mbean.OperationResult;
import com.torrenex.data.vmdata.VM;
import com.torrenex.remote.api.AgentService;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.events.ClientActionHandler;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.filterbar.FilterBar;
import com.torrenex.web.common.responsive.ComponentSwitcher;
import com.torrenex.web.common.responsive.Orientation;
import com.torrenex.web.common.responsive.ViewSize;
import com.torrenex.web.common.widgets.AttachingContainer;
import com.torrenex.web.common.widgets.CompactLayout;
import com.torrenex.web.views.data.common.timeline.InfoView;
import com.torrenex.web.views.widgets.MessagePanel;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;

public class MBeanBrowser extends AttachingContainer implements ClientActionHandler
{
    /**
     * The tree is the only source of the selected MBean; every action below reads the selection
     * from it.
     */
    private ObjectNameTree tree = new ObjectNameTree();
    /**
     * The content panel is shared by both layouts, so switching layouts keeps the current view.
     */
    private AttachingContainer contentPanel;
    private VM vm;
    /**
     * Both views are created lazily on first need and then reused for every later selection.
     */
    private MessagePanel placeholderView;
    private MBeanDetailView mbeanView;

    public MBeanBrowser() {
        // The intersection cast makes the lambda serializable together with the component.
        tree.addSelectionListener((SelectionListener & Serializable) e -> refreshContent());
        contentPanel = new AttachingContainer();
        setSizeFull();
        // switches between a stacked layout for narrow screens and a split panel for wide ones
        new ComponentSwitcher(Orientation.HORIZONTAL, 920, this, size -> size == ViewSize.SMALL ? createSmallLayout() : createWideLayout());
        // Fills the content panel once at construction, before any selection change has fired.
        refreshContent();
    }

    /**
     * Narrow layout: the tree is reached only through its menu bar, the filter bar gets a caption,
     * and the content panel takes all the remaining height.
     */
    private Component createSmallLayout() {
        VerticalLayout layout = new CompactLayout();
        layout.setSizeFull();
        VerticalLayout treeLayout = new VerticalLayout();
        treeLayout.setWidthFull();
        treeLayout.setMargin(new MarginInfo(true, true, false, true));
        treeLayout.addStyleName("small-margin");
        treeLayout.addComponent(tree.getMenuBar());
        layout.addComponent(treeLayout);
        FilterBar filterBar = tree.getFilterBar();
        filterBar.setLabelText("Filter MBeans:");
        layout.addComponent(filterBar);
        layout.addComponent(contentPanel);
        layout.setExpandRatio(contentPanel, 1f);
        return layout;
    }

    /**
     * Wide layout: a light panel holding the tree sits above the filter bar in a 250 px left pane,
     * with the content on the right.
     */
    private HorizontalSplitPanel createWideLayout() {
        Panel panel = new Panel();
        panel.addStyleName("light");
        panel.setContent(createTreePanel());
        panel.setSizeFull();
        VerticalLayout layout = new CompactLayout();
        layout.setSizeFull();
        layout.addComponent(panel);
        layout.setExpandRatio(panel, 1f);
        FilterBar filterBar = tree.getFilterBar();
        // The same filter bar object may still carry the caption that the narrow layout gave it,
        // so the caption is cleared here.
        filterBar.setLabelText(null);
        layout.addComponent(filterBar);
        HorizontalSplitPanel splitPanel = new HorizontalSplitPanel(layout, contentPanel);
        splitPanel.setSizeFull();
        splitPanel.setSplitPosition(250, Sizeable.Unit.PIXELS);
        return splitPanel;
    }

    public MBeanDetailView getMbeanView() {
        return mbeanView;
    }

    /**
     * Returns null when nothing is selected or when a FolderNode is selected.
     */
    public String getSelectedMBeanName() {
        BrowserNode selectedNode = tree.getSelectedItem();
        if (selectedNode instanceof MBeanNode)
            return ((MBeanNode)selectedNode).getObjectName();
        return null;
    }

    public void refreshContent() {
        Component activeView = getActiveView();
        contentPanel.setContent(activeView);
    }

    /**
     * Attributes are read fresh from the agent on every call. On a RemoteException the error is
     * shown, but the detail view is still returned with whatever it displayed before.
     */
    private Component getActiveView() {
        BrowserNode selectedNode = tree.getSelectedItem();
        if (selectedNode instanceof MBeanNode) {
            if (mbeanView == null) {
                mbeanView = createMBeanView();
            }
            MBeanNode mbeanNode = (MBeanNode)selectedNode;
            try {
                MBeanResult mbeanInfo = getMBeanService().readMBeanAttribute(vm, mbeanNode.getObjectName(), true, true);
                mbeanView.showMBean(mbeanInfo, mbeanNode.getObjectName());
            }
            catch (RemoteException e) {
                TorrenexApplication.showConnectionError(e);
            }
            return mbeanView;
        }
        else {
            if (placeholderView == null)
                placeholderView = new InfoView("Please select an MBean");
            return placeholderView;
        }
    }

    /**
     * Subclasses can override this to supply their own detail view; it is called only once.
     */
    protected MBeanDetailView createMBeanView() {
        return new MBeanDetailView(this);
    }

    private VerticalLayout createTreePanel() {
        VerticalLayout treePanelLayout = new VerticalLayout();
        treePanelLayout.setWidthFull();
        treePanelLayout.setSizeFull();
        treePanelLayout.setSpacing(false);
        treePanelLayout.addStyleName("small-margin");
        treePanelLayout.addComponent(tree);
        return treePanelLayout;
    }

    /**
     * All later reads, writes and invocations use this VM, so it must be set before an MBean is
     * used.
     */
    public void setVm(VM vm) {
        this.vm = vm;
        reloadMBeans();
    }

    private void reloadMBeans() {
        AgentService mbeanService = getMBeanService();
        try {
            tree.selectNames(mbeanService.getVmNames(vm, true));
        }
        catch (RemoteException e) {
            TorrenexApplication.showConnectionError(e);
        }
    }

    /**
     * The remote service is looked up from the application singleton on every call rather than
     * cached.
     */
    private AgentService getMBeanService() {
        return TorrenexApplication.getInstance().getRemoteService();
    }

    @Override
    public void clientSideAction(String action, int mbeanId) {
        mbeanView.clientSideAction(action, mbeanId);
    }

    /**
     * Returns the agent's ErrorInfo for the write. Returns null when no MBean is selected, and
     * also after showing a security or connection error.
     */
    public ErrorInfo setAttributeValue(MBeanAttributeInfo attrInfo, Object value) {
        BrowserNode selectedNode = tree.getSelectedItem();
        if (selectedNode instanceof MBeanNode) {
            MBeanNode mbeanNode = (MBeanNode)selectedNode;
            try {
                return getMBeanService().writeMBeanAttribute(vm, mbeanNode.getObjectName(), attrInfo, value);
            }
            catch (SecurityException e) {
                UiUtils.showSecurityError(e);
                return null;
            }
            catch (RemoteException ex) {
                TorrenexApplication.showConnectionError(ex);
                return null;
            }
        }
        return null;
    }

    /**
     * Targets the MBean from getSelectedMBeanName and passes the parameters as an array in list
     * order. Returns null after showing a security or connection error.
     */
    public OperationResult invokeOperation(MBeanOperationInfo operationInfo, List<Object> params) {
        String selectedMBeanName = getSelectedMBeanName();
        try {
            return getMBeanService().invokeMBeanOperation(vm, selectedMBeanName, operationInfo, params.toArray(new Object[0]));
        }
        catch (SecurityException ex) {
            UiUtils.showSecurityError(ex);
            return null;
        }
        catch (RemoteException ex1) {
            TorrenexApplication.showConnectionError(ex1);
            return null;
        }
    }
}
