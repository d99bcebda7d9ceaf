/*
 * Shows a given collection of alerts in a dialog with a table and an export button. The date and
 * alerts are stored before initWindow is called, because the overridden content, header and export
 * methods read them. A null date means the alerts span the whole selected dashboard period;
 * otherwise the header names that moment and the export receives it as the "time" parameter.
 */
package com.torrenex.web.views.dashboard.alerts;

import com.torrenex.data.dashboard.Alert;
import com.torrenex.report.AlertsExporter;
import com.torrenex.report.export.base.ExportSource;
import com.torrenex.web.common.UiUtils;
import com.torrenex.web.common.dialog.ButtonBar;
import com.torrenex.web.common.dialog.ButtonDialog;
import com.torrenex.web.common.dialog.DialogHeader;
import com.torrenex.web.views.data.alerts.AlertTable;
import com.torrenex.web.views.export.ExportButton;
import com.vaadin.ui.VerticalLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class AlertsDialog extends ButtonDialog
{
   /**
    * Shared by all instances; DateFormat is not thread-safe, so getHeader formats with a clone
    * instead of this object.
    */
   private static final DateFormat DATE_TIME_FORMAT = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);

   private Date date;
   private Collection<Alert> alerts;

   public AlertsDialog(Date date, Collection<Alert> alerts)
   {
      this.date = date;
      this.alerts = alerts;
      initWindow();
   }

   @Override
   protected void buildContent(VerticalLayout layout)
   {
      layout.setHeightFull();
      layout.setSpacing(true);

      AlertTable table = new AlertTable();
      table.setAlerts(alerts);
      // Added before the table, so the export button sits above it.
      layout.addComponent(createExportButton().createButton());
      table.addTo(layout, false);
   }

   /**
    * Exports the listed alerts; each names its own VM, so no VM selection is added.
    */
   private ExportButton createExportButton()
   {
      return new ExportButton(null)
      {
         @Override
         protected ExportSource createExporter()
         {
            // The copy is taken each time an export runs, so it holds the collection's contents at
            // that moment.
            return new AlertsExporter(new ArrayList<>(alerts));
         }

         @Override
         protected String getFileName()
         {
            return "alerts";
         }

         @Override
         protected void addParameters(ExportSource exporter)
         {
            // With no date the export gets no time parameter, matching the whole-period header
            // text.
            if (date != null)
               exporter.addParameter("time", date);
         }
      };
   }

   @Override
   protected String getTitle()
   {
      return "Alerts";
   }

   @Override
   protected DialogHeader getHeader()
   {
      StringBuilder builder = new StringBuilder();
      builder.append("Below you see all alerts ");
      // A null date gives "Below you see all alerts in the entire selected dashboard period";
      // otherwise the text ends with "around " and the fully formatted date and time.
      if (date == null)
         builder.append("in the entire selected dashboard period");
      else
         builder.append("around ").append(((DateFormat) DATE_TIME_FORMAT.clone()).format(date));
      return new DialogHeader("alert.svg", "Alert Details", builder.toString());
   }

   @Override
   protected String getDefaultWidth()
   {
      return UiUtils.getResponsiveWidth(80);
   }

   @Override
   protected String getDefaultHeight()
   {
      return UiUtils.getResponsiveHeight(80);
   }

   @Override
   protected void configureButtons(ButtonBar buttons)
   {
      super.configureButtons(buttons);
      
      // The dialog only shows data, so only the remaining default buttons stay visible.
      buttons.setCancelVisible(false);
   }
}
