package org.vaadin.addons.antlerflow.grid.columns.storage;

import com.vaadin.flow.function.SerializableSupplier;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.vaadin.addons.antlerflow.grid.columns.ColumnPreferences;

/**
 * JDBC storage for server-side column preferences.
 * <p>
 * The table name is concatenated into SQL statements and is therefore validated
 * against a strict identifier pattern. User and preference keys are always
 * passed as parameters. Call {@link #initializeSchema()} when schema creation
 * is desired.
 */
public class JdbcColumnPreferenceStorage extends ServerSideColumnPreferenceStorage {

    /**
     * Default table used by the JDBC storage.
     */
    public static final String DEFAULT_TABLE_NAME = "af_grid_column_preference";

    /**
     * Accepts one name or schema.name, each part starting with a letter or underscore and at most
     * 63 characters. For example "app.prefs" passes and "a-b" fails.
     */
    private static final Pattern TABLE_NAME =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,62}(\\.[A-Za-z_][A-Za-z0-9_]{0,62})?");

    // SQLSTATE class for integrity constraint violations, such as duplicate keys.
    private static final String INTEGRITY_VIOLATION_SQL_STATE_CLASS = "23";

    private final transient DataSource dataSource;

    private final String tableName;

    /**
     * Creates JDBC storage using the default table.
     *
     * @param dataSource database connection source
     * @param userIdSupplier resolves the current user key
     */
    public JdbcColumnPreferenceStorage(final DataSource dataSource,
                                       final SerializableSupplier<String> userIdSupplier) {
        this(dataSource, userIdSupplier, DEFAULT_TABLE_NAME);
    }

    /**
     * Creates JDBC storage using an application-owned table name.
     *
     * @param dataSource database connection source
     * @param userIdSupplier resolves the current user key
     * @param tableName trusted table name, optionally schema-qualified
     */
    public JdbcColumnPreferenceStorage(final DataSource dataSource,
                                       final SerializableSupplier<String> userIdSupplier,
                                       final String tableName) {
        super(userIdSupplier);
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource must not be null");
        Objects.requireNonNull(tableName, "tableName must not be null");
        // Checked here because the name is concatenated into SQL text and cannot be bound as a
        // parameter.
        if (!TABLE_NAME.matcher(tableName).matches()) {
            throw new IllegalArgumentException("Invalid table name: " + tableName);
        }
        this.tableName = tableName;
    }

    /**
     * Returns the configured table name.
     *
     * @return trusted table name
     */
    public String getTableName() {
        return this.tableName;
    }

    /**
     * Returns portable DDL for the preference table. User identity is stored as
     * an opaque application-owned string.
     *
     * @return create-table SQL
     */
    public String getCreateTableSql() {
        // The encoded value must fit in 4000 characters. Each column costs its id length plus a
        // flag and a newline, so 200 ids of 18 characters take 3999.
        return "CREATE TABLE " + this.tableName + " ("
                + "user_id VARCHAR(255) NOT NULL, "
                + "preference_key VARCHAR(255) NOT NULL, "
                + "preference_value VARCHAR(4000) NOT NULL, "
                + "PRIMARY KEY (user_id, preference_key)"
                + ")";
    }

    /**
     * Creates the table when it is absent. Existing tables are not altered.
     */
    public void initializeSchema() {
        try (final var connection = this.dataSource.getConnection()) {
            // CREATE TABLE is issued only when no matching table is found, so an existing table is
            // never recreated or altered.
            if (!this.tableExists(connection.getMetaData())) {
                try (final var statement = connection.createStatement()) {
                    statement.execute(this.getCreateTableSql());
                }
            }
        } catch (final SQLException ex) {
            throw new ColumnPreferenceStorageException("Could not create column preference table " + this.tableName, ex);
        }
    }

    @Override
    protected Optional<Map<String, Boolean>> read(final String userId, final String key) {
        final var sql = "SELECT preference_value FROM " + this.tableName
                + " WHERE user_id = ? AND preference_key = ?";
        try (final var connection = this.dataSource.getConnection();
             final var statement = connection.prepareStatement(sql)) {
            statement.setString(1, userId);
            statement.setString(2, key);
            try (final var resultSet = statement.executeQuery()) {
                // The primary key allows at most one row. A row holding a blank value decodes to
                // an empty map, which is still returned as present.
                return resultSet.next()
                        ? Optional.of(ColumnPreferences.decode(resultSet.getString(1)))
                        : Optional.empty();
            }
        } catch (final SQLException ex) {
            throw new ColumnPreferenceStorageException("Could not read column preference " + key, ex);
        }
    }

    @Override
    protected void write(final String userId, final String key,
                         final Map<String, Boolean> visibility) {
        final var value = ColumnPreferences.encode(visibility);
        // Update, insert and retry all run on the same connection.
        try (final var connection = this.dataSource.getConnection()) {
            // Updating first covers the usual case of an existing row; zero affected rows means
            // the row does not exist yet.
            if (this.update(connection, userId, key, value) > 0) {
                return;
            }
            try {
                this.insert(connection, userId, key, value);
            } catch (final SQLException ex) {
                // Another request may have inserted this row after the initial update;
                // one retry of the update makes the last write win.
                if (!isIntegrityViolation(ex) || this.update(connection, userId, key, value) == 0) {
                    // Rethrows the insert failure itself, so the wrapped cause names the failed
                    // insert.
                    throw ex;
                }
            }
        } catch (final SQLException ex) {
            throw new ColumnPreferenceStorageException("Could not write column preference " + key, ex);
        }
    }

    @Override
    protected void delete(final String userId, final String key) {
        final var sql = "DELETE FROM " + this.tableName
                + " WHERE user_id = ? AND preference_key = ?";
        try (final var connection = this.dataSource.getConnection();
             final var statement = connection.prepareStatement(sql)) {
            statement.setString(1, userId);
            statement.setString(2, key);
            // Deleting a row that does not exist affects zero rows and is not treated as an error.
            statement.executeUpdate();
        } catch (final SQLException ex) {
            throw new ColumnPreferenceStorageException("Could not delete column preference " + key, ex);
        }
    }

    private int update(final Connection connection, final String userId, final String key, final String value)
            throws SQLException {
        final var sql = "UPDATE " + this.tableName
                + " SET preference_value = ? WHERE user_id = ? AND preference_key = ?";
        try (final var statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            statement.setString(2, userId);
            statement.setString(3, key);
            return statement.executeUpdate();
        }
    }

    private void insert(final Connection connection, final String userId, final String key, final String value)
            throws SQLException {
        final var sql = "INSERT INTO " + this.tableName
                + " (user_id, preference_key, preference_value) VALUES (?, ?, ?)";
        try (final var statement = connection.prepareStatement(sql)) {
            statement.setString(1, userId);
            statement.setString(2, key);
            statement.setString(3, value);
            statement.executeUpdate();
        }
    }

    private boolean tableExists(final DatabaseMetaData metaData) throws SQLException {
        // A null schema pattern tells getTables not to narrow the search by schema.
        String schema = null;
        var table = this.tableName;
        final var dot = this.tableName.indexOf('.');
        // The pattern allows at most one dot and never at position 0, so this splits schema from
        // table.
        if (dot > 0) {
            schema = this.tableName.substring(0, dot);
            table = this.tableName.substring(dot + 1);
        }
        // JDBC metadata compares identifiers literally, so try the name as given
        // and in upper and lower case.
        final List<UnaryOperator<String>> foldings = List.of(
                UnaryOperator.identity(),
                String::toUpperCase,
                String::toLowerCase);
        for (final var fold : foldings) {
            final var schemaPattern = schema == null ? null : fold.apply(schema);
            try (final ResultSet tables = metaData.getTables(null, schemaPattern, fold.apply(table),
                    new String[]{"TABLE"})) {
                if (tables.next()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isIntegrityViolation(final SQLException ex) {
        // The first two characters of SQLSTATE give its class. For example "23505", a unique-key
        // violation, starts with "23".
        return ex.getSQLState() != null && ex.getSQLState().startsWith(INTEGRITY_VIOLATION_SQL_STATE_CLASS);
    }
}
