package com.torrenex.web.views.export;

import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.views.data.common.ViewEnvironment;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;

import java.io.Serializable;

@SuppressWarnings("serial")
public abstract class ExportButton {

    public static final String BUTTON_ID = "exportButton";
    
    private ViewEnvironment vmSelector;
    
    protected ExportButton(ViewEnvironment vmSelector) {
        this.vmSelector = vmSelector;
    }
    
    protected abstract com.torrenex.report.export.base.ExportSource createExporter();
    
    protected abstract String getFileName();

    public Button createButton() {
        Button button = new Button();
        button.setId(BUTTON_ID);
        button.setIcon(IconSet.UPLOAD);
        button.setDescription("Export data", ContentMode.HTML);
        button.addClickListener((Button.ClickListener & Serializable) event -> openWindow());
        return button;
    }

    public void openWindow() {
        new ExportWindow(this).open();
    }

    protected com.torrenex.report.export.base.ExportSource prepareExporter() {
        com.torrenex.report.export.base.ExportSource exporter = createExporter();
        addParameters(exporter);
        return exporter;
    }
    
    protected void addParameters(com.torrenex.report.export.base.ExportSource exporter) {
        addVmParameters(exporter);
    }
    
    // without a selected VM the export refers to the whole group
    protected void addVmParameters(com.torrenex.report.export.base.ExportSource exporter) {
        VM selectedVm = vmSelector.getSelectedVm();
        exporter.addParameter("vm", selectedVm == null ? "" : selectedVm.getDisplayHierarchyPath());
        exporter.addParameter("vmType", (selectedVm == null ? VmType.GROUP : selectedVm.getType()).name());
    }

}
