/*
 * Loads package names with their class counts from the archive scan into the tree. It pairs the
 * scanning header and footer with PackageStrategy, so any package level can be picked.
 */
package com.torrenex.web.config.recording.classchooser.archive;

import com.welneria.framework.events.Counter;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.config.recording.classchooser.ChooserStrategy.PackageStrategy;
import com.torrenex.web.config.recording.classchooser.ClassTreeRow;

import java.rmi.RemoteException;
import java.util.Map;

public class PackageSource extends ScanningSource<PackageStrategy>
{
   public PackageSource()
   {
      super(new PackageStrategy());
   }

   @Override
   public void load(ClassTreeRow table) throws RemoteException
   {
      Map<String, Counter> map = TorrenexApplication.getInstance().getViewCache().getPackageSummaries();
      // Null means no scan results exist yet; the tree stays empty until the next refresh.
      if (map == null)
      {
         return;
      }
      for (Map.Entry<String, Counter> entry : map.entrySet())
      {
         // For example, the entry "org.example.util" with a counter of 12 becomes a node showing a
         // class count of 12.
         table.addNameWithCount(entry.getKey(), entry.getValue().getCount());
      }
   }
}
