/*
 * Loads the class names found in scanned archives into the tree. It pairs the scanning header and
 * footer with ClassStrategy, so only class nodes can be picked.
 */
package com.torrenex.web.config.recording.classchooser.archive;

import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.application.analysis.ApplicationInfo;
import com.torrenex.web.config.recording.classchooser.ChooserStrategy.ClassStrategy;
import com.torrenex.web.config.recording.classchooser.ClassTreeRow;

import java.rmi.RemoteException;
import java.util.Set;

public class ClassSource extends ScanningSource<ClassStrategy>
{
   public ClassSource()
   {
      super(new ClassStrategy());
   }

   @Override
   public void load(ClassTreeRow table) throws RemoteException
   {
      Set<ApplicationInfo> applicationInfos = TorrenexApplication.getInstance().getViewCache().getScannedClasses();
      // Null means no scan results exist yet; the tree stays empty until the next refresh.
      if (applicationInfos == null)
      {
         return;
      }
      for (ApplicationInfo info : applicationInfos)
      {
         // Each scanned class becomes a leaf with a count of 1 under its package levels.
         table.addClassName(info.getClassName());
      }
   }
}
