/*
 * The form inside the add-archive dialog: an upload control bound to the new UploadWrapper, plus a
 * progress display. Focus starts on the upload control, and leaving the dialog stops any running
 * upload.
 */
package com.torrenex.web.config.recording.classchooser.archive;

import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.upload.UploadField;
import com.torrenex.web.upload.UploadWrapper;
import com.vaadin.ui.Component;

public class ArchiveUploadSelector extends AbstractEditForm<UploadWrapper>
{
   private UploadField uploadField;

   @Override
   protected void createFields()
   {
      // Bound to the bean being created, so the upload writes into that UploadWrapper.
      uploadField = new UploadField(getBean(), this, "Select JAR, WAR or EAR File");
      addSpacer();
      uploadField.setForm(this);
      addComponent(uploadField.getUpload());
      addSeparator();
      addComponent(uploadField.getProgressComponent());
   }

   @Override
   public Component.Focusable getInitialFocus()
   {
      return uploadField.getUpload();
   }

   @Override
   public String getDialogWidth()
   {
      return "40em";
   }

   @Override
   public void detach()
   {
      super.detach();
      // Stops the transfer when the form leaves the UI, so closing the dialog does not leave the
      // upload running.
      uploadField.getUpload().interruptUpload();
   }
}
