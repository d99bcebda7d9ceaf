/*
 * A toolbar action tied to the group selector that opens an upload dialog for importing group
 * configurations.
 */
package com.torrenex.web.config.recording.importexport;

import com.torrenex.web.common.selector.actions.AbstractSelectorAction;
import com.torrenex.web.common.widgets.IconSet;
import com.torrenex.web.config.recording.GroupSelector;

public class ImportAction extends AbstractSelectorAction<GroupSelector>
{
   public final static String ACTION_ID = "importAction";

   public ImportAction(GroupSelector groupSelector)
   {
      // The selector is kept by the base class and handed to the dialog on each run.
      super(groupSelector, "Import Settings", IconSet.DOWNLOAD);
   }

   @Override
   public String getElementId()
   {
      return ACTION_ID;
   }

   @Override
   public String getDescription()
   {
      return "Import group configurations from a previous export";
   }

   @Override
   public void execute()
   {
      // Creates a new dialog on every click, so no upload state carries over between imports.
      new ImportDialog(getSelector()).open();
   }
}
