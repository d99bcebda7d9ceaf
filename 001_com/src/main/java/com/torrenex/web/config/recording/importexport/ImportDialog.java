/*
 * An upload dialog for a recording configuration file, tied to the group selector. It supplies
 * only the title and the header text; the upload itself is handled by UploadDialog.
 */
package com.torrenex.web.config.recording.importexport;

import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.config.recording.GroupSelector;
import com.torrenex.web.upload.UploadDialog;

public class ImportDialog extends UploadDialog
{
   public ImportDialog(GroupSelector groupSelector)
   {
      super(groupSelector);
      // The window is built only after the superclass is set up, so getTitle and getHeader can be
      // used while it is built.
      initWindow();
   }

   @Override
   protected String getTitle()
   {
      return "Import Recording Configuration";
   }

   @Override
   protected DialogHeader getHeader()
   {
      // The header warns that importing overwrites the settings of existing groups with matching
      // paths.
      return new DialogHeader("import.svg", "Upload XML file for import",
         "You can import a previously exported recording configuration, either from this torrenex server or from another torrenex server. Settings of currently defined groups with the same paths will be overwritten.");
   }
}
