/*
 * Dashboard tab that hosts the sparkline grid and tracks which telemetry types the user chose to
 * show. While it is constructed it loads all available types from the remote service and selects
 * either all of them, when the settings say default, or the stored ids that still resolve. The
 * selection dialog calls setSelected; a changed list refreshes the data and saves its ids to the
 * dashboard settings. updateGrid pushes new data into the grid made by createContent.
 */
package com.torrenex.web.views.dashboard.sparklines;

import com.torrenex.data.user.viewsettings.DashboardSettings;
import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.web.TorrenexApplication;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.views.dashboard.DashboardView;
import com.torrenex.web.views.dashboard.GridDashboardComponent;
import com.torrenex.web.views.data.common.sparklines.SparklineSelectDialog;
import com.torrenex.web.views.data.common.sparklines.TelemetrySource;
import com.vaadin.ui.Component;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SparklinesTab extends GridDashboardComponent implements TelemetrySource
{
   public static final String SPARKLINES_ID = "sparklines";
   public static final String CONFIGURE_ID = "configureSparklines";

   private List<TelemetryType> selectedTypes = new ArrayList<>();
   private Collection<TelemetryType> allTypes;

   public SparklinesTab(DashboardView view)
   {
      super(view);
      buildContent();
   }

   /**
    * Keeps the base class from building content in its constructor: selectedTypes is only
    * initialized after super(view) returns, so the constructor calls buildContent itself
    * afterwards.
    */
   @Override
   protected boolean shouldBuildContent()
   {
      return false;
   }

   @Override
   protected void buildContent()
   {
      // Types must be loaded first, because building the content may read the selection.
      loadSparklineTypes();
      super.buildContent();
   }

   /**
    * On a RemoteException the error is shown and allTypes is left empty, so the default-types
    * branch selects nothing.
    */
   private void loadSparklineTypes()
   {
      try
      {
         allTypes = TorrenexApplication.getInstance().getRemoteService().getAvailableTelemetryTypes();
      }
      catch (RemoteException e)
      {
         TorrenexApplication.showConnectionError(e);
         allTypes = new ArrayList<>();
      }
      
      DashboardSettings settings = getDashboardSettings();
      if (settings.isDefaultSparklineTypes())
      {
         // Default mode selects every available type, including any that appeared since the
         // settings were saved.
         selectedTypes.addAll(allTypes);
      }
      else
      {
         for (String s : settings.getSparklineIds())
         {
            // Stored ids that no longer resolve to a type are skipped.
            TelemetryType type = TorrenexApplication.getInstance().getTelemetryTypes().get(s);
            if (type != null)
               selectedTypes.add(type);
         }
      }
   }

   @Override
   @NotNull
   protected String getComponentId()
   {
      return SPARKLINES_ID;
   }

   @Override
   @NotNull
   protected String getConfigureButtonId()
   {
      return CONFIGURE_ID;
   }

   @NotNull
   protected SparklinesGrid createGrid(DashboardView view)
   {
      return new SparklinesGrid(view);
   }

   @Override
   @NotNull
   protected ButtonDialog getConfigureAction()
   {
      return new SparklineSelectDialog(this);
   }

   public void updateGrid(Collection<SparkLineData> collection)
   {
      ((SparklinesGrid)getContent()).setData(collection);
   }

   @Override
   public void setSelected(List<TelemetryType> types)
   {
      // List equality is order-sensitive, so reordering the same types also counts as a change and
      // triggers a refresh and a save.
      if (!types.equals(selectedTypes))
      {
         // Keeps the caller's list itself, not a copy.
         selectedTypes = types;
         refreshData();
         saveSettings();
      }
   }

   private void saveSettings()
   {
      List<String> list = new ArrayList<>();
      for (TelemetryType type : selectedTypes)
      {
         // Types are stored by their combined id, the key looked up again when the settings are
         // loaded.
         list.add(type.getTelemetryIdentifier().getCombinedId());
      }

      DashboardSettings settings = getDashboardSettings();
      // When the selection equals all available types the default flag is set, so later loads
      // select everything again.
      settings.setDefaultSparklineTypes(selectedTypes.equals(allTypes));
      settings.setSparklineIds(list);
      TorrenexApplication.getInstance().saveViewSettings();
   }

   @Override
   public List<TelemetryType> getSelected()
   {
      return selectedTypes;
   }

   @Override
   public String getTypeName(boolean plural)
   {
      return plural ? "telemetries" : "telemetry";
   }

   @Override
   @NotNull
   protected Component createContent(DashboardView view)
   {
      return createGrid(view);
   }
}
