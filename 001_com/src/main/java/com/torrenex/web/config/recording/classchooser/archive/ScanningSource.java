/*
 * Base for sources whose names come from scanning uploaded archives. setPanel builds an archive
 * selector and a hidden progress row. The panel then puts the row above the tree and the selector
 * below it. Any change to the archives starts a scan: the row is shown and the tree refreshed.
 * When the scan finishes, the tree is refreshed again and the row hidden.
 */
package com.torrenex.web.config.recording.classchooser.archive;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.config.recording.classchooser.ChooserSource;
import com.torrenex.web.config.recording.classchooser.ChooserStrategy;
import com.torrenex.web.config.recording.classchooser.ClassChooserPanel;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;

public abstract class ScanningSource<H extends ChooserStrategy> extends ChooserSource<H>
{
   public final static String SCANNING_LABEL_ID = "scanningLabel";

   private ArchiveSelector scanner;

   private ProgressBar progressBar;

   private HorizontalLayout scanningLayout;

   protected ScanningSource(H strategy)
   {
      super(strategy);
   }

   @Override
   public void setPanel(ClassChooserPanel panel)
   {
      super.setPanel(panel);
      // A change in the archive list, such as an upload or a delete, triggers startScan.
      scanner = new ArchiveSelector(this::startScan);
      // Must exist before addHeader runs, which is why it is built here and not in the
      // constructor.
      scanningLayout = createScanningLayout();
   }

   @Override
   public void addHeader(VerticalLayout topPanel)
   {
      super.addHeader(topPanel);
      topPanel.addComponent(scanningLayout);
   }

   private HorizontalLayout createScanningLayout()
   {
      HorizontalLayout layout = new HorizontalLayout();
      // Hidden until a scan starts.
      layout.setVisible(false);

      progressBar = new ProgressBar();
      progressBar.setIndeterminate(true);
      // Kept disabled while hidden, so the indeterminate animation runs only during a scan.
      progressBar.setEnabled(false);
      UiUtils.addCentered(progressBar, layout);

      Label label = new Label("Scanning for classes ...");
      label.setId(SCANNING_LABEL_ID);
      UiUtils.addCentered(label, layout);
      return layout;
   }

   /**
    * Relies on setPanel having created the layout and the progress bar.
    */
   public void setScanning(boolean scanning)
   {
      scanningLayout.setVisible(scanning);
      progressBar.setEnabled(scanning);
   }

   @Override
   public void addFooter(VerticalLayout layout)
   {
      super.addFooter(layout);
      layout.addComponent(scanner);
   }

   private void startScan()
   {
      setScanning(true);
      TorrenexApplication app = TorrenexApplication.getInstance();
      // the completion callback updates the UI under the session lock
      app.getViewCache().scanArchives(scanner.getAllBeans(), () -> app.access(() ->
      {
         getPanel().refresh();
         setScanning(false);
      }));
      // Refreshes at once to show the current cache state; the callback refreshes again when the
      // scan ends.
      getPanel().refresh();
   }
}
