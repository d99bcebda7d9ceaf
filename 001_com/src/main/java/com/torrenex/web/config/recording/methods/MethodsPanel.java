/*
 * Lets the user pick one method of the transaction classes. A class selection is turned into a
 * comma-separated filter. Depending on the browse mode, the matching methods come either from the
 * selected VM over RMI or from the archive view cache, and a MethodPicker shows them. The first
 * picked method goes to the MethodSelectListener.
 */
package com.torrenex.web.config.recording.methods;

import com.torrenex.agent.result.AttributeValue;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.config.recording.classchooser.ChooserMode;
import com.torrenex.web.config.recording.classchooser.ClassChooserSupport;

import java.rmi.RemoteException;
import java.util.Collection;

public class MethodsPanel extends ClassChooserSupport {
    public static interface MethodSelectListener {
        void onMethodSelected(AttributeValue method);
    }
    
    private MethodSelectListener methodListener;

    public MethodsPanel(VM vm, MethodSelectListener listener) {
        super(ChooserMode.TRANSACTION_CLASSES, vm, null);
        this.methodListener = listener;
        setListener(nodes -> {
            // Joins the hierarchy paths of the chosen nodes with commas: for example, nodes a.B
            // and c.D give "a.B,c.D", and no nodes give an empty filter.
            StringBuilder filter = new StringBuilder();
            for (HierarchyNode node : nodes) {
                if (filter.length()>0) {
                    filter.append(',');
                }
                filter.append(node.getHierarchyPath());
            }
            applyFilter(filter.toString());
        });
    }
    
    @Override
    protected String getTitle() {
        return "methods";
    }
    
    private void applyFilter(String filter) {
        // Modes other than the two handled cases do nothing. Only the VM branch checks for null,
        // because fetchMethods returns null after a connection error.
        switch (getBrowseMode()) {
        case BROWSE_VMS:
            Collection<AttributeValue> methods = fetchMethods(filter);
            if (methods != null) {
                showMethods(methods);
            }
            break;
        case BROWSE_ARCHIVES:
            showMethods(fetchArchiveMethods(filter));
            break;
        default:
            break;
        }
    }

    private Collection<AttributeValue> fetchMethods(String filter) {
        try {
            return TorrenexApplication.getInstance().getRemoteService().getProbes(filter, getSelectedVm());
        }
        catch (RemoteException e) {
            // After a connection error null is returned, and the picker is not opened.
            TorrenexApplication.showConnectionError(e);
        }
        return null;
    }

    private Collection<AttributeValue> fetchArchiveMethods(String filter) {
        return TorrenexApplication.getInstance().getViewCache().getMethods(filter);
    }

    private void showMethods(Collection<AttributeValue> methods) {
        new MethodPicker(methods, nodes -> {
            // Only the first chosen node is used, and an empty selection calls no listener. The
            // cast relies on MethodItems storing each AttributeValue as its node value.
            if (nodes.size()>0) {
                AttributeValue method = (AttributeValue) nodes.get(0).getMemento();
                methodListener.onMethodSelected(method);
            }
        }).open();
    }

}
