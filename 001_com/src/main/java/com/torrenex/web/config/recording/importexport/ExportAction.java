/*
 * A toolbar action titled "Export Settings" with the upload icon and a tooltip about exporting the
 * selected group configurations.
 */
package com.torrenex.web.config.recording.importexport;

import com.torrenex.web.common.toolbarkit.ToolbarAction;
import com.torrenex.web.common.widgets.IconSet;

public class ExportAction extends ToolbarAction
{
   /**
    * The element id other code can use to find this action.
    */
   public final static String ACTION_ID = "exportAction";

   public ExportAction()
   {
      super("Export Settings", IconSet.UPLOAD);
   }

   @Override
   public String getElementId()
   {
      return ACTION_ID;
   }

   @Override
   public String getDescription()
   {
      return "Export the currently selected group configurations and all contained group configurations";
   }

   @Override
   public void execute()
   {
   }
}
