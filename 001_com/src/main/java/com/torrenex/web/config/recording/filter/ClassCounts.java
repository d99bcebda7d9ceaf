/*
 * Fills a package-grouped class tree with per-class counts that are fetched over RMI for the VM
 * chosen in the inherited selector.
 */
package com.torrenex.web.config.recording.filter;

import com.torrenex.data.vmdata.VM;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.config.recording.classchooser.ChooserStrategy;
import com.torrenex.web.config.recording.classchooser.ClassTreeRow;

import java.rmi.RemoteException;
import java.util.Map;

public class ClassCounts extends AbstractClassList<ChooserStrategy.PackageStrategy> {

    public ClassCounts(VM vm) {
        super(new ChooserStrategy.PackageStrategy(), vm);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void load(ClassTreeRow classTreeRow) throws RemoteException {
        // A RemoteException from the remote call is passed on to the caller of load, and a null
        // map adds nothing to the row.
        Map<String,Integer> classes = TorrenexApplication.getInstance().getRemoteService().getVmCounters(getVm());
        if (classes!=null) {
            for (Map.Entry<String,Integer> entry : classes.entrySet()) {
                String key = entry.getKey();
                // the profiler's own classes are not offered
                if (!(key.startsWith("com.zendeno") || key.startsWith("com.torrenex") || key.startsWith("__ejt"))) {
                    // Each kept entry is added under its full map key, with its Integer count
                    // unboxed.
                    classTreeRow.addNameWithCount(key, entry.getValue().intValue());
                }
            }
        }
    }

}
