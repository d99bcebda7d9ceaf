/*
 * Grid row wrapping one telemetry's sparkline data. Equality and hash depend only on the telemetry
 * type, so items with different data but the same type count as the same row. onSelect copies the
 * other item's data into this one, and getSparklineState builds a fresh state from the data on
 * each call, passed through the overridable adjustState.
 */
package com.torrenex.web.views.dashboard.sparklines;

import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.vaadin.shared.SparklineState;
import com.torrenex.web.common.grid.GridItem;
import com.torrenex.web.views.widgets.SparklineBuilder;

public class SparklineItem extends GridItem
{
   private SparkLineData data;

   public SparklineItem(SparkLineData data)
   {
      this.data = data;
   }

   public String getDisplayName()
   {
      return data.getTelemetryType().getName();
   }

   public SparklineState getSparklineState()
   {
      return adjustState(SparklineBuilder.toSparkline(data));
   }

   public SparkLineData getData()
   {
      return data;
   }

   protected SparklineState adjustState(SparklineState state)
   {
      return state;
   }

   @Override
   public void onSelect(GridItem item)
   {
      // Throws ClassCastException if the other item is not a SparklineItem.
      SparklineItem other = (SparklineItem)item;
      data = other.data;
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;

      SparklineItem other = (SparklineItem)o;
      if (!data.getTelemetryType().equals(other.data.getTelemetryType()))
         return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      return data.getTelemetryType().hashCode();
   }
}
