package com.torrenex.web.views.export;

import com.torrenex.data.user.viewsettings.ExportSettings;
import com.torrenex.report.export.base.ExportSource.FileType;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.common.download.FileDownloadResource;
import com.torrenex.web.common.download.ResourceDownloader;
import com.torrenex.web.common.download.TempFileResource;
import com.vaadin.data.HasValue;
import com.vaadin.server.ConnectorResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.RadioButtonGroup;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

@SuppressWarnings("serial")
public class ExportWindow extends ButtonDialog {
    
    public static final String SHOW_URL_ID = "showUrlButton";
    public static final String FORMAT_ID = "exportFormat";

    private ExportButton exportButtonOwner;
    private RadioButtonGroup<FileType> formatGroup;
    private CheckBox separatorCheckBox;
    private ResourceDownloader downloader;

    public ExportWindow(ExportButton exportButtonOwner) {
        this.exportButtonOwner = exportButtonOwner;
        initWindow();
    }
    
    @Override
	public void initWindow() {
    	super.initWindow();
    	
        // the export file is written when the download is requested
        downloader = new ResourceDownloader(new TempFileResource() {
            
            @Override
            protected ConnectorResource createDelegate() {
                com.torrenex.report.export.base.ExportSource exporter = exportButtonOwner.prepareExporter();
                try {
                    File file = createTempFile();
                    if (separatorCheckBox.getValue()) {
                        exporter.setSeparator(';');
                    }
                    FileType format = getSelectedFormat();
                    exporter.withFormat(format)
                        .writeTo(new FileOutputStream(file));
                    return new FileDownloadResource(file, exportButtonOwner.getFileName() + "." + format.getExtension());
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            
            public String getFilename() {
                return exportButtonOwner.getFileName();
            }
        });
        
        getButtonBar().unregister();
        Button button = getButtonBar().getOkButton();
        downloader.extend(button);
    }
    
    @Override
    protected void buildContent(VerticalLayout layout) {
        layout.setMargin(true);
        layout.setSpacing(true);
        
        formatGroup = new RadioButtonGroup<>(null, Arrays.asList(FileType.values()));
        formatGroup.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> updateSeparatorEnabled());
        formatGroup.setId(FORMAT_ID);
        separatorCheckBox = new CheckBox("Separated with semicolons");
        ExportSettings settings = getExportSettings();
        formatGroup.setValue(settings.getFileType());
        separatorCheckBox.setValue(settings.isCsvSemicolons());
        
        layout.addComponent(new Label("Export format:"));
        layout.addComponent(formatGroup);
        layout.addComponent(separatorCheckBox);

        if (TorrenexApplication.getInstance().isIntegrationTest()) {
            Button button = new Button("Show URL");
            button.setId(SHOW_URL_ID);
            button.addClickListener((Button.ClickListener & Serializable) event -> getApp().openDownload(downloader));
            layout.addComponent(button);
            TorrenexApplication.getInstance().registerComponent(button);
        }
        
        updateSeparatorEnabled();
    }

    private ExportSettings getExportSettings() {
        return TorrenexApplication.getInstance().getViewSettings().getExportSettings();
    }

    @Override
    protected void configureButtons(ButtonBar buttonBar) {
        super.configureButtons(buttonBar);
        buttonBar.setOkCaption("Download");
        buttonBar.setCancelCaption("Close");
    }

    // the separator option only applies to CSV
    private void updateSeparatorEnabled() {
        separatorCheckBox.setEnabled(getSelectedFormat() == FileType.CSV);
    }

    private FileType getSelectedFormat() {
        return formatGroup.getValue();
    }

    @Override
    public void onCancel() {
        ExportSettings settings = getExportSettings();
        settings.setFileType(getSelectedFormat());
        settings.setCsvSemicolons(separatorCheckBox.getValue());
        super.onCancel();
    }
    
    @Override
    protected String getTitle() {
        return "Export Data";
    }
    
    @Override
    protected DialogHeader getHeader() {
        return new DialogHeader("export.svg", "Export Data", "You can export the data of the current view to selected machine-readable formats.");
    }

}
