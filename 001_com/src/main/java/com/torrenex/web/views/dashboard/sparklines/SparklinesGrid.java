/*
 * Dashboard grid that turns sparkline data into rows and uses the dashboard's currently selected
 * range for every column, so a click anywhere in a row opens that telemetry over that range.
 */
package com.torrenex.web.views.dashboard.sparklines;

import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.web.views.dashboard.DashboardView;
import com.torrenex.web.views.data.common.DataView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SparklinesGrid extends AbstractSparklinesGrid<SparklineItem>
{
   public SparklinesGrid(DashboardView context)
   {
      super(context);
   }

   protected DashboardView getDashboardContext()
   {
      return (DashboardView)super.getContext();
   }
   
   public void setData(Collection<SparkLineData> collection)
   {
      // Sized to the input so the list does not grow while filling.
      List<SparklineItem> list = new ArrayList<>(collection.size());
      for (SparkLineData data : collection)
      {
         list.add(new SparklineItem(data));
      }

      updateItems(list);
   }

   @Override
   protected SparkLineRange getRange(Column column)
   {
      // The column is ignored; a null selected range turns every link off at once.
      return getDashboardContext().getSelectedRange();
   }

   @Override
   protected boolean isLinkRows()
   {
      return true;
   }

   @Override
   protected DataView getContext()
   {
      // Returns the same object as the base getter, typed as the dashboard view.
      return getDashboardContext();
   }
}
