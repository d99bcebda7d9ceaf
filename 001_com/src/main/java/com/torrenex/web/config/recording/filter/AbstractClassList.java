/*
 * Base for class-chooser sources that list classes from one connected VM. Attaching a panel builds
 * a single-selection selector over connected VMs, preset to the constructor's VM, and refreshes
 * the panel whenever the selection changes. getVm reads that selector, so it needs setPanel to
 * have run first, and the selector is added to the header only when no VM was given.
 */
package com.torrenex.web.config.recording.filter;

import com.torrenex.data.vmdata.VM;
import com.torrenex.web.config.common.vmselect.SelectionMode;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.web.config.common.vmselect.VmSelector;
import com.torrenex.web.config.recording.classchooser.ChooserSource;
import com.torrenex.web.config.recording.classchooser.ChooserStrategy;
import com.torrenex.web.config.recording.classchooser.ClassChooserPanel;
import com.vaadin.ui.VerticalLayout;

public abstract class AbstractClassList<H extends ChooserStrategy> extends ChooserSource<H> {

    private VmSelector vmSelector;
    private VM vm;
    
    protected AbstractClassList(H strategy, VM vm) {
        super(strategy);
        this.vm = vm;
    }
    
    @Override
    public void setPanel(ClassChooserPanel panel) {
        super.setPanel(panel);
        vmSelector = new VmSelector(SelectionMode.SINGLE, VmFilter.CONNECTED);
        vmSelector.setVm(vm);
        vmSelector.setChangeListener(() -> getPanel().refresh());
    }
    
    public VM getVm() {
        return vmSelector.getSelectedVm();
    }

    @Override
    public void addHeader(VerticalLayout formLayout) {
        if (vm==null) {
            formLayout.addComponent(vmSelector);
        }
        super.addHeader(formLayout);
    }

}
