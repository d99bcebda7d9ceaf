/*
 * Base tree grid with one row per telemetry, showing its name and a sparkline, where clicking a
 * cell opens the full telemetry for the context's selected VM. Subclasses implement getRange,
 * which decides per column whether cells link anywhere: a null range makes the column a plain
 * column and its clicks do nothing. Sorting and row selection are off, and every row shows the
 * same tooltip.
 */
package com.torrenex.web.views.dashboard.sparklines;

import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.vaadin.SparklineRenderer;
import com.torrenex.vaadin.shared.SparklineState;
import com.torrenex.web.common.grid.AbstractTreeGrid;
import com.torrenex.web.common.grid.GridDataProvider;
import com.torrenex.web.views.TelemetryNavigator;
import com.torrenex.web.views.data.common.DataView;
import com.vaadin.data.ValueProvider;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSparklinesGrid<T extends SparklineItem> extends AbstractTreeGrid<T>
{
   /**
    * Returned by createId as the grid's component id.
    */
   public static final String GRID_ID = "sparklinesTreeGrid";
   /**
    * Width of the sparkline column in pixels unless getSparklineWidth is overridden.
    */
   public static final int DEFAULT_WIDTH = 260;

   private DataView context;
   private Column<T, String> nameColumn;
   private Column<T, SparklineState> sparklineColumn;

   protected AbstractSparklinesGrid(DataView context)
   {
      this(context, new GridDataProvider<T>());
   }

   protected AbstractSparklinesGrid(DataView context, GridDataProvider<T> dataProvider)
   {
      super(dataProvider);
      this.context = context;

      // Runs only after context is set, because initialize and the column setup it may trigger
      // can read the context.
      initialize();
   }

   /**
    * Gives the range to open when a cell of this column is clicked, or null when the column is not
    * a link.
    */
   protected abstract SparkLineRange getRange(Column column);

   @Override
   protected String createId()
   {
      return GRID_ID;
   }

   protected DataView getContext()
   {
      return context;
   }

   @Override
   protected void initialize()
   {
      super.initialize();
      addStyleName("sparklines");

      // describe ignores the item, so each row gets the same hint.
      setDescriptionGenerator(item -> describe(item));
      addItemClickListener(this::onItemClick);
   }

   @Override
   protected boolean isSortable()
   {
      return false;
   }

   @Override
   protected boolean isLinkColumn(Column column)
   {
      // Link styling follows getRange, so a column is marked as a link exactly when clicking it
      // opens telemetry.
      return getRange(column) != null;
   }

   private void openTelemetry(TelemetryType type, SparkLineRange range)
   {
      // The VM is read from the context at click time, so the current selection is used, not the
      // one when the grid was built.
      TelemetryNavigator.forComponent(this).showTelemetry(context.getSelectedVmIdentifier(), type, range);
   }

   @Override
   protected void defineColumns()
   {
      nameColumn = addColumn((ValueProvider<T, String>)SparklineItem::getDisplayName)
               .setCaption("Telemetry Name")
               .setExpandRatio(1);

      // Handling widget events lets the grid react to events inside the rendered sparkline widget
      // instead of leaving them to the widget alone.
      sparklineColumn = addColumn((ValueProvider<T, SparklineState>)SparklineItem::getSparklineState)
               .setCaption(getSparklineCaption())
               .setWidth(getSparklineWidth())
               .setRenderer(new SparklineRenderer())
               .setHandleWidgetEvents(true);
   }

   protected Column<T, String> getNameColumn()
   {
      return nameColumn;
   }

   protected Column<T, SparklineState> getSparklineColumn()
   {
      return sparklineColumn;
   }

   @Override
   protected boolean isSelectionDisabled()
   {
      return true;
   }

   protected int getSparklineWidth()
   {
      return DEFAULT_WIDTH;
   }

   @NotNull
   protected String getSparklineCaption()
   {
      return "Value";
   }

   private void onItemClick(ItemClick click)
   {
      // For example, a click in a column whose range is null is ignored, while a non-null range
      // opens that telemetry over that range.
      SparkLineRange range = getRange(click.getColumn());
      if (range != null)
      {
         // The cast assumes every row item is a SparklineItem, which the type bound on T
         // guarantees.
         openTelemetry(((SparklineItem)click.getItem()).getData().getTelemetryType(), range);
      }
   }

   private static String describe(SparklineItem item)
   {
      return "Click to show the full telemetry";
   }
}
