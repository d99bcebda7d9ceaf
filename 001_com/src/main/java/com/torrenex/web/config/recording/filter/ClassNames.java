package com.torrenex.web.config.recording.filter;

import com.torrenex.data.vmdata.VM;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.config.recording.classchooser.ChooserStrategy;
import com.torrenex.web.config.recording.classchooser.ClassTreeRow;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Chooser source that fills the class tree with class names fetched from the selected VM, either
 * with or without inherited classes.
 */
public class ClassNames extends AbstractClassList<ChooserStrategy.ClassStrategy> {
    private final boolean includeInherited;

    public ClassNames(VM vm, boolean includeInherited) {
        super(new ChooserStrategy.ClassStrategy(), vm);
        this.includeInherited = includeInherited;
    }

    @Override
    public void load(ClassTreeRow classTreeRow) throws RemoteException {
        // A null result leaves the tree unchanged; the return value of addClassName is
        // ignored, so only its effect on the row matters.
        Collection<String> classes = TorrenexApplication.getInstance().getRemoteService().getVmAttributeNames(getVm(), includeInherited);
        if (classes!=null) {
            for (String className : classes) {
                classTreeRow.addClassName(className);
            }
        }
    }

}
