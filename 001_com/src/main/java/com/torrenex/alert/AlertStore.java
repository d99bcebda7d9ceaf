/*
 * Persists alerts in one SQL table and reads them back by time range, category or group VM.
 * postConstruct must run first: it creates the table and its index, and registers the table with
 * DataRetention so rows age out by alertTime. insert writes through an async task, while
 * findAlerts and findAlertsForVm read synchronously into a list that the task fills. The two
 * delete methods run on a connection the caller supplies. VMs are stored only as ids, with 0 for a
 * missing VM, and are turned back into VM objects through AgentContext when rows are read.
 */
package com.torrenex.alert;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welneria.framework.lifecycle.Lifecycle;
import com.torrenex.diagnostics.DataRetention;
import com.torrenex.diagnostics.DataRetention.RetentionProvider;
import com.torrenex.diagnostics.TelemetryTypeLookup;
import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.heap.service.AgentContext;
import com.torrenex.persistence.ConfigManager;
import com.torrenex.server.DatabaseAccess;
import com.torrenex.server.DatabaseAccess.ConnectionKind;
import com.torrenex.server.DatabaseAccess.UpdateTask;
import com.torrenex.util.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Singleton
public class AlertStore
    extends DatabaseAccess
    implements Lifecycle
{

  /**
   * Width of the description column; insert cuts any longer text to this many characters.
   */
  private static final int MAX_DESCRIPTION_LENGTH = 1000;

  public static final String TABLE_NAME = "alert";

  @Inject
  private AgentContext vmHierarchy;

  @Inject
  private ConfigManager configProvider;

  @Override
  public void postConstruct()
  {
    executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error creating alert table")
    {
      

      @Override
      public void execute(Connection con) throws Exception
      {
        Statement statement = con.createStatement();
        SqlDialect dialect = SqlDialect.getInstance();
        // category holds LogCategory database ids as SMALLINT, matching setShort in insert and
        // getInt with fromDatabaseId in findAlerts.
        dialect.createTable(statement, TABLE_NAME + " (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,"
            + " groupVmId BIGINT NOT NULL," + " lastVmId BIGINT NOT NULL," + " alertTime BIGINT NOT NULL,"
            + " category SMALLINT NOT NULL," + " description VARCHAR(" + MAX_DESCRIPTION_LENGTH + "))");
        // The index covers alertTime and category, the two columns findAlerts filters on.
        dialect.createIndexIfMissing(statement, TABLE_NAME + "_category_and_time", TABLE_NAME, "alertTime", "category");
        statement.close();
        DataRetention.register(TABLE_NAME, "alertTime", new RetentionProvider(){

      

          @Override
          public int getRetentionDays()
          {
            // The alert days are read from the global config each time the provider is asked, not
            // fixed when the table is registered.
            return configProvider.getGlobalConfig(false).getAlertDays();
          }});
      }
    });
  }

  public void insert(final Alert event)
  {
    // The task goes to executeAsync, so insert can return before the row is written.
    executeAsync(ConnectionKind.DATA, new UpdateTask("error inserting alert")
    {
      

      @Override
      public void execute(Connection con) throws Exception
      {
        PreparedStatement insert = con.prepareStatement("insert into " + TABLE_NAME
            + " (groupVmId, lastVmId, alertTime, category, description) values (?,?,?,?,?)");
        try
        {
        // A missing VM is stored as 0 so that the row still fits the NOT NULL column.
        insert.setLong(1, event.getGroupVm()==null ? 0 : event.getGroupVm().getId());
        insert.setLong(2, event.getLastVM()==null ? 0 : event.getLastVM().getId());
        insert.setLong(3, event.getTime());
        insert.setShort(4, event.getCategory().getDatabaseId());
        // Longer text is truncated to fit the VARCHAR column: a 1200-character description keeps
        // only its first 1000 characters.
        insert.setString(5, event.getDescription().length() > MAX_DESCRIPTION_LENGTH ? event.getDescription().substring(0,
            MAX_DESCRIPTION_LENGTH) : event.getDescription());
        insert.execute();
        }
        finally
        {
          insert.close();
        }
      }
    });
  }

  public List<Alert> findAlerts(final long startTime, final long endTime, final LogCategory category)
  {
    // The list is filled from inside the task and then returned.
    final List<Alert> alerts = new ArrayList<Alert>();
    executeTaskSafely(ConnectionKind.DATA, new UpdateTask("error retrieving alerts")
    {
      

      @Override
      public void execute(Connection connection) throws Exception
      {
        TelemetryTypeLookup vmLookup = new TelemetryTypeLookup(vmHierarchy);
        // The category clause, and with it parameter 3, is added only when a category is given.
        // Both time bounds are inclusive.
        try (PreparedStatement stmt = connection
            .prepareStatement("select groupVmId, alertTime, category, description, lastVmId from " + TABLE_NAME
                + " where alertTime>=? and alertTime<=?" + (category == null ? "" : " and category=?")))
        {
          stmt.setLong(1, startTime);
          stmt.setLong(2, endTime);
          if (category != null)
          {
            stmt.setShort(3, category.getDatabaseId());
          }
          try (ResultSet result = stmt.executeQuery())
          {
            while (result.next())
            {
              // Both stored VM ids are resolved through the same lookup, including ids stored as
              // 0.
              Alert alert = new Alert(vmLookup.resolveVm((result.getLong("groupVmId"))), result.getLong("alertTime"),
                  LogCategory.fromDatabaseId(result.getInt("category")), result.getString("description"),
                  vmLookup.resolveVm((result.getLong("lastVmId"))));
              alerts.add(alert);
            }
          }
        }
      }
    });
    return alerts;
  }

  public List<Alert> findAlertsForVm(VM vm, final long startTime, final long endTime)
  {
    // A null VM means the root and yields every alert. A VM that is not a group node gets an empty
    // list.
    if (vm == null) {
      vm = vmHierarchy.getRootVm();
    } else if (!vm.isGroupNode()) {
      return Collections.emptyList();
    }
    // All alerts in the range are loaded and then filtered in memory, because inclusion is decided
    // on VM objects and not in SQL.
    List<Alert> alerts = findAlerts(startTime, endTime, null);
    VmIdentifier identifier = vm.getQualifiedIdentifier();
    if (identifier.isRoot())
    {
      return alerts;
    }
    List<Alert> filteredAlerts = new ArrayList<Alert>();
    for (Alert alert : alerts)
    {
      // Alerts whose group VM did not resolve are dropped for any group other than the root.
      if (alert.getGroupVm() != null && alert.getGroupVm().isIncluded(identifier))
      {
        filteredAlerts.add(alert);
      }
    }
    return filteredAlerts;
  }

  public void deleteByLastVm(Connection con, List<VM> vmTree) throws SQLException
  {
    // Only non-group VMs are matched, on lastVmId, with one statement reused for each. The caller
    // keeps control of the connection and its transaction.
    try (PreparedStatement clearAlert = con.prepareStatement("delete from " + TABLE_NAME + " where lastVmId=?")) {
    for (VM vm : vmTree) {
      if (!vm.isGroupNode()) {
        clearAlert.setLong(1, vm.getId());
        clearAlert.execute();
      }
    }
    }
  }

  public void deleteByGroupVm(Connection con, List<VM> vmTree) throws SQLException {
    // Like deleteByLastVm, but it removes rows by groupVmId, and only for the group nodes in the
    // list.
    try (PreparedStatement clearAlert = con.prepareStatement("delete from " + TABLE_NAME + " where groupVmId=?")) {
    for (VM vm : vmTree) {
      if (vm.isGroupNode()) {
        clearAlert.setLong(1, vm.getId());
        clearAlert.execute();
      }
    }
    }
  }
}
