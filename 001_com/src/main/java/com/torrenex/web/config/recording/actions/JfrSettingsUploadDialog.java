/*
 * Lets the user upload a .jfc file and copies its text into the text area passed to the
 * constructor. When the upload finishes, the file is read as text and becomes the area's whole
 * content. If reading fails, an error notification is shown and the area keeps its old value. The
 * title, button caption and header only supply fixed texts to the inherited upload dialog.
 */
package com.torrenex.web.config.recording.actions;

import com.welneria.framework.io.FileUtils;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.upload.UploadDialog;
import com.torrenex.web.upload.UploadWrapper;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JfrSettingsUploadDialog extends UploadDialog {

    private TextArea target;

    /**
     * initWindow runs after target is assigned, so the target is already set when the window is
     * built.
     */
    public JfrSettingsUploadDialog(TextArea target) {
        this.target = target;
        initWindow();
    }

    @Override
    protected @NotNull String getTitle() {
        return "Select .jfc file";
    }

    @Override
    public void handleUpload(UploadWrapper wrapper) {
        try {
            // The uploaded file is read in one piece, so a large file ends up entirely in the text
            // area.
            String content = FileUtils.readText(wrapper.getUploadFile());
            // Replaces the area's content rather than appending, so an earlier upload or typed
            // text is lost.
            target.setValue(content);
        } catch (IOException e) {
            UiUtils.showNotification("File error",
                    "The uploaded file is not a text file", Notification.Type.ERROR_MESSAGE);
        }
    }

    @Override
    protected String getButtonCaption() {
        return "Upload JFR Settings";
    }

    @Override
    protected DialogHeader getHeader() {
        return new DialogHeader("import.svg",
                "Upload .jfc file with JFR settings",
                "In the \"Flight Recording Template Manager\" in JMC you can edit JFR settings and export them to a file.");
    }

}
