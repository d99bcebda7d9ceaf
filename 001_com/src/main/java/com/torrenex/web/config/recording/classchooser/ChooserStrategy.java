/*
 * Decides, for each kind of chooser, the help text, the noun used in captions and which tree nodes
 * may be selected. ClassChooserPanel asks the strategy for all three.
 */
package com.torrenex.web.config.recording.classchooser;

import com.torrenex.web.common.hierarchyselect.HierarchyNode;

public abstract class ChooserStrategy
{
   public abstract String getHelpText();

   public abstract String getNounName(boolean plural);

   public abstract boolean accepts(HierarchyNode node);

   /**
    * Used for both class modes, whether the names come from a JVM or from scanned archives.
    */
   public static class ClassStrategy extends ChooserStrategy
   {
      @Override
      public String getHelpText()
      {
         return "Choose classes or components that are entry points in your application.";
      }

      @Override
      public String getNounName(boolean plural)
      {
         return plural ? "classes" : "class";
      }

      @Override
      public boolean accepts(HierarchyNode node)
      {
         // A node without a memento cannot be chosen, so only nodes that carry one are offered as
         // classes.
         return node.getMemento() != null;
      }
   }

   public static class PackageStrategy extends ChooserStrategy
   {
      @Override
      public String getHelpText()
      {
         return "Choose the most specific packages possible in order to reduce overhead.";
      }

      @Override
      public String getNounName(boolean plural)
      {
         return plural ? "packages" : "package";
      }

      @Override
      public boolean accepts(HierarchyNode node)
      {
         // Every node at every depth of the package tree can be selected, unlike ClassStrategy.
         return true;
      }
   }
}
