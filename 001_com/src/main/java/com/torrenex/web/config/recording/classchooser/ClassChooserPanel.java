/*
 * A window that shows a source's names in a filterable tree and passes the user's choice to the
 * listener given to its superclass. Its wording and which nodes are selectable come from the
 * source's strategy. The source may also add components above and below the tree.
 */
package com.torrenex.web.config.recording.classchooser;

import com.torrenex.web.common.hierarchyselect.HierarchyNode;
import com.torrenex.web.common.hierarchyselect.HierarchySelectWindow;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;
import com.torrenex.web.common.hierarchyselect.SelectionListener2;
import com.vaadin.ui.VerticalLayout;

public class ClassChooserPanel extends HierarchySelectWindow
{
   private ChooserSource source;

   public ClassChooserPanel(SelectionListener2 listener, ChooserSource source)
   {
      super(listener);
      this.source = source;
      // Runs only after source is assigned, because initWindow starts by calling source.setPanel.
      initWindow();
   }

   @Override
   public void initWindow()
   {
      // Must come before the window is built: ScanningSource.setPanel creates the scanning header
      // and the archive selector that addTopContent and addBottomContent then place.
      source.setPanel(this);
      super.initWindow();
   }

   /**
    * Returns the source.
    */
   public ChooserSource getSource()
   {
      return source;
   }

   @Override
   protected HierarchyTreeGrid createTreeGrid()
   {
      // The tree reads this panel's source when it populates, so each panel loads its own source.
      return new ClassTreeRow(this);
   }

   public void refresh()
   {
      // ScanningSource calls this when a scan starts and again when it finishes, so the tree shows
      // newly scanned names.
      getTreeGrid().reload();
   }

   @Override
   protected String getItemName(boolean plural)
   {
      return source.getStrategy().getNounName(plural);
   }

   @Override
   protected String getHelpText()
   {
      return source.getStrategy().getHelpText();
   }

   @Override
   protected void addTopContent(VerticalLayout topPanel)
   {
      super.addTopContent(topPanel);
      // The source's header goes below whatever the superclass adds at the top.
      source.addHeader(topPanel);
   }

   @Override
   protected void addBottomContent(VerticalLayout bottomPanel)
   {
      super.addBottomContent(bottomPanel);
      source.addFooter(bottomPanel);
   }

   @Override
   protected boolean isSelectable(HierarchyNode node)
   {
      return source.getStrategy().accepts(node);
   }

   @Override
   protected boolean hasFilter()
   {
      return true;
   }
}
