/*
 * A grid of the uploaded JAR, WAR and EAR files that archive scans work from. Archives can be
 * added through an upload dialog or deleted, but not edited or duplicated. The list comes from the
 * application's view cache. The listener passed in is called on changes, and ScanningSource uses
 * it to start a new scan.
 */
package com.torrenex.web.config.recording.classchooser.archive;

import com.welneria.framework.events.ModifiedListener;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.edit.AbstractEditForm;
import com.torrenex.web.common.selector.edit.SelectionHost;
import com.torrenex.web.common.selector.edit.DialogAction;
import com.torrenex.web.common.selector.edit.SelectorHelp;
import com.torrenex.web.common.selector.grid.SelectorBase;
import com.torrenex.web.common.selector.grid.SelectorGrid;
import com.torrenex.web.upload.UploadWrapper;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

public class ArchiveSelector extends SelectorBase<UploadWrapper>
{
   public final static String ARCHIVE_SELECTOR_ID = "archiveSelector";

   private Grid.Column<UploadWrapper, String> fileNameColumn;

   public ArchiveSelector(ModifiedListener addListener)
   {
      // The selector is built before the listener is attached.
      initSelector();
      addChangeListener(addListener);
   }

   @Override
   protected AbstractEditForm<UploadWrapper> createDataProvider()
   {
      // The create dialog shows an upload form instead of editable fields.
      return new ArchiveUploadSelector();
   }

   @Override
   protected UploadWrapper createDefaultItem()
   {
      // Each new archive starts as an empty UploadWrapper that the upload form fills.
      return new UploadWrapper();
   }

   @Override
   protected Grid.Column<UploadWrapper, ?> getSortColumn()
   {
      return fileNameColumn;
   }

   @Override
   public String getSelectorId()
   {
      return ARCHIVE_SELECTOR_ID;
   }

   @Override
   protected Collection<? extends UploadWrapper> loadItems() throws RemoteException
   {
      // Reads the same view cache that scanArchives and the archive sources use.
      return TorrenexApplication.getInstance().getViewCache().getArchives();
   }

   @Override
   protected void saveItems(List<UploadWrapper> beans) throws RemoteException
   {
   }

   @Override
   public Class<UploadWrapper> getItemClass()
   {
      return UploadWrapper.class;
   }

   @Override
   public String getItemName(boolean plural)
   {
      return plural ? "archives" : "archive";
   }

   @Override
   protected void configureGrid(SelectorGrid<UploadWrapper> grid)
   {
      super.configureGrid(grid);
      // Set here and returned by getSortColumn, so it is null until configureGrid has run.
      fileNameColumn = grid.addColumn(UploadWrapper::getFileName).setCaption("Archive File Name").setExpandRatio(1);
      // A fixed height keeps the grid compact inside the chooser footer.
      grid.setHeight("20ex");
   }

   @Override
   protected void decorateTop(VerticalLayout layoutWithGrid)
   {
      super.decorateTop(layoutWithGrid);
      layoutWithGrid.setMargin(false);
      // Caption shown above the grid in the chooser footer.
      setCaption("Configured JAR, WAR and EAR files for browsing");
   }

   @Override
   protected boolean isDeleteSupported()
   {
      // Only adding and deleting are offered; editing and duplicating are turned off below.
      return true;
   }

   @Override
   protected boolean isEditSupported()
   {
      return false;
   }

   @Override
   protected boolean isDuplicateSupported()
   {
      return false;
   }

   @Override
   protected SelectorHelp createDefaultHelp()
   {
      // Help used by the create dialog; its last sentence describes what happens after the upload.
      return new SelectorHelp(Selector.SelectorAction.CREATE, "Add JAR, WAR or EAR file",
         "Please select a JAR, WAR or EAR file for uploading.", "The archive will be scanned once the upload is finished.");
   }

   @Override
   protected DialogAction createDialogAction(AbstractEditForm provider, SelectorHelp help,
         SelectionHost<UploadWrapper> selectionHost)
   {
      // The dialog is subclassed only to change its buttons.
      return new DialogAction(provider, help, selectionHost)
      {
         @Override
         protected void configureButtons(ButtonBar buttonBar)
         {
            // The create dialog has no OK button, so finishing the upload is how an archive gets
            // added.
            buttonBar.setOkVisible(false);
         }
      };
   }
}
