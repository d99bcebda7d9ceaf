/*
 * The tree grid inside a ClassChooserPanel. It fills itself by asking the panel's source to load,
 * and splits names into levels at dots. Sources add either full class names or package paths with
 * counts.
 */
package com.torrenex.web.config.recording.classchooser;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.hierarchyselect.HierarchyTreeGrid;

import java.rmi.RemoteException;

public class ClassTreeRow extends HierarchyTreeGrid
{
   private ClassChooserPanel panel;

   public ClassTreeRow(ClassChooserPanel panel)
   {
      super(panel.getFilterField());
      this.panel = panel;
      // Called only after panel is set, since populate reads panel.getSource().
      postConstruct();
   }

   @Override
   protected int getDefaultRowCount()
   {
      return 10;
   }

   @Override
   protected final void populate()
   {
      try
      {
         // On a RemoteException the error is shown and the tree keeps whatever the source added
         // before the failure.
         panel.getSource().load(this);
      }
      catch (RemoteException e)
      {
         TorrenexApplication.showConnectionError(e);
      }
   }

   @Override
   protected String getCountCaption()
   {
      return "Class Count";
   }

   @Override
   protected String getNameCaption()
   {
      return "Name";
   }

   @Override
   public char getPathSeparator()
   {
      return '.';
   }

   public void addClassName(String className)
   {
      // For example, "org.example.Foo" becomes levels org, example, Foo with a count of 1, and the
      // full name is stored as the node's value.
      addNodeWithValue(className, 1, className);
   }

   public void addNameWithCount(String path, int count)
   {
      // No value is stored, so these nodes carry only a path and a count, for example
      // "org.example" with 12.
      addNode(path, count);
   }
}
