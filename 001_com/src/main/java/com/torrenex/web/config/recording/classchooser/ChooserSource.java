/*
 * Base class for the data behind a chooser panel. load fills the tree. The strategy supplies the
 * wording and decides which nodes can be selected. The panel registers itself through setPanel
 * when it builds its window.
 */
package com.torrenex.web.config.recording.classchooser;

import com.vaadin.ui.VerticalLayout;

import java.rmi.RemoteException;

public abstract class ChooserSource<H extends ChooserStrategy>
{
   private ClassChooserPanel panel;

   private H strategy;

   protected ChooserSource(H strategy)
   {
      this.strategy = strategy;
   }

   public abstract void load(ClassTreeRow table) throws RemoteException;

   public void setPanel(ClassChooserPanel panel)
   {
      this.panel = panel;
   }

   public H getStrategy()
   {
      return strategy;
   }

   public ClassChooserPanel getPanel()
   {
      return panel;
   }

   /**
    * Empty hooks by default; subclasses such as ScanningSource override them to add their own
    * components above and below the tree.
    */
   public void addHeader(VerticalLayout topPanel)
   {
   }

   public void addFooter(VerticalLayout layout)
   {
   }
}
