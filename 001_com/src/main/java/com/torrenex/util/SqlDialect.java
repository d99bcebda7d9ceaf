/*
 * Generates DBMS-specific table, index and upsert SQL through one static instance that
 * selectDialect picks by name. A name containing "mysql" in any case gets the MySQL variant, and
 * any other name or null gets the MERGE-based variant. getInstance returns null until
 * selectDialect has run, so selection must come first. Both variants build statements by joining
 * strings with the shared helpers insertStatement, placeholders and join. IndexDefinition is a
 * value type whose equality and hash use its name, table and columns.
 */
package com.torrenex.util;

import com.torrenex.server.Settings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps differences between DBMS.
 */
public abstract class SqlDialect {

    /**
     * This is set only by selectDialect, and each call replaces the previous dialect.
     */
    private static SqlDialect instance;

    public static SqlDialect getInstance() {
        return instance;
    }

    public static void selectDialect(String dbmsName) {
        // The test is a case-insensitive substring match, so names such as "MySQL Server" also
        // select MySqlDialect.
        if (dbmsName != null && dbmsName.toLowerCase().contains("mysql")) {
            instance = new MySqlDialect();
        } else {
            instance = new MergeDialect();
        }
    }

    public abstract void createTable(Statement st, String tableName, String charset) throws SQLException;

    /**
     * A null charset means no charset clause in the MySQL variant, and the MERGE variant never
     * uses the charset.
     */
    public void createTable(Statement st, String tableName) throws SQLException {
        createTable(st, tableName, null);
    }

    /**
     * Builds an UPSERT statement like 'MERGE INTO table (col) values (?)'.
     *
     * @param tableName The table name.
     * @param cols The table columns. The number of columns determines how many place holders are added.
     * @return The statement.
     */
    public abstract String buildUpsert(String tableName, String...cols);

    /**
     * Creates an index if it does not already exist.
     *
     * @param st The Statement.
     * @param indexName The index name.
     * @param tableName The table name.
     * @param cols The columns of the index.
     * @throws SQLException Thrown if a SQL error occurs.
     */
    public abstract void createIndexIfMissing(Statement st, String indexName, String tableName, String...cols) throws SQLException;

    /**
     * Both createIndex overloads go through createIndexIfMissing, so in either variant an index
     * that already exists is skipped.
     */
    public void createIndex(Statement st, String indexName, String tableName, String...cols) throws SQLException {
        createIndexIfMissing(st, indexName, tableName, cols);
    }

    public void createIndex(Statement st, String indexName, String tableName, List<String> colList) throws SQLException {
        // An empty list gives an empty column array, which puts "()" in the statement.
        createIndexIfMissing(st, indexName, tableName, colList.toArray(new String[0]));
    }

    public abstract void dropIndex(Statement st, String tableName, String indexName) throws SQLException;

    /**
     * For table "t" and cols {"a","b"} this yields "t (a, b) values (?, ?)", the part both upsert
     * forms share.
     */
    private static String insertStatement(String table, String[] cols) {
        return table + " (" + join(", ", cols) + ") values (" + placeholders(cols.length) + ")";
    }

    /**
     * num 3 gives "?, ?, ?", num 0 gives the empty string, and a negative num throws
     * NegativeArraySizeException.
     */
    public static String placeholders(int num) {
        String[] phs = new String[num];
        Arrays.fill(phs, "?");
        return join(", ", phs);
    }

    /**
     * This is a hook for subclasses, and neither variant here overrides it.
     */
    public void onReset() {
        // nothing by default
    }

    /**
     * Cuts each column spec at its first '(', so "name(255)" becomes "name" and specs without '('
     * stay as they are. The result is a new array, and the input is left unmodified.
     */
    private static String[] stripArgs(String[] elements) {
        String[] copy = new String[elements.length];
        for (int i = 0; i < elements.length; i++) {
            int parenIdx = elements[i].indexOf("(");
            if (parenIdx > -1) {
                copy[i] = elements[i].substring(0, parenIdx);
            } else {
                copy[i] = elements[i];
            }
        }
        return copy;
    }

    /**
     * The divider goes only between values, so one value yields that value alone and none yields
     * the empty string.
     */
    private static String join(String divider, String... values) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            buf.append(values[i]);
            if (i < values.length - 1) {
                buf.append(divider);
            }
        }
        return buf.toString();
    }

    private static class MergeDialect extends SqlDialect {
        @Override
        public void createTable(Statement st, String tableName, String charset) throws SQLException {
            st.execute("CREATE TABLE IF NOT EXISTS " + tableName);
        }

        @Override
        public String buildUpsert(String tableName, String... cols) {
            // For example, "MERGE INTO t (a, b) values (?, ?)".
            return "MERGE INTO " + insertStatement(tableName, cols);
        }

        @Override
        public void createIndexIfMissing(Statement st, String indexName, String tableName, String... cols) throws SQLException {
            // Column specs lose any "(...)" suffix here, so "name(255)" becomes "name".
            st.execute("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + " (" + join(", ", stripArgs(cols)) + ")");
        }

        @Override
        public void dropIndex(Statement st, String tableName, String indexName) throws SQLException {
            // This DROP INDEX form names only the index and not the table.
            st.execute("DROP INDEX " + indexName);
        }
    }

    private static class MySqlDialect extends SqlDialect {
        /**
         * Read once at class initialization from the mysqlEngine setting, with "MyISAM" passed as
         * the fallback value.
         */
        private static final String engine = Settings.lookupProperty("mysqlEngine", "MyISAM");

        @Override
        public void createTable(Statement st, String tableName, String charset) throws SQLException {
            String charsetClause = "";
            // A null or empty charset adds nothing. "utf8" appends " DEFAULT CHARSET=utf8" after
            // the ENGINE clause.
            if (charset != null && !charset.isEmpty()) {
                charsetClause = " DEFAULT CHARSET=" + charset;
            }
            st.execute("CREATE TABLE IF NOT EXISTS " + tableName + " ENGINE=" + engine + charsetClause);
        }

        @Override
        public String buildUpsert(String tableName, String... cols) {
            StringBuilder buf = new StringBuilder("INSERT INTO ");
            buf.append(insertStatement(tableName, cols));
            buf.append(" ON DUPLICATE KEY UPDATE ");
            // On a duplicate key each column takes its inserted value, so for cols {"a","b"} the
            // tail is "a=values(a), b=values(b)".
            for (int i = 0; i < cols.length; i++) {
                buf.append(cols[i]).append("=values(").append(cols[i]).append(")");
                if (i < cols.length - 1) {
                    buf.append(", ");
                }
            }
            return buf.toString();
        }

        @Override
        public void createIndexIfMissing(Statement st, String indexName, String tableName, String... cols) throws SQLException {
            // Looks the index up by table and name within the current schema, and creates it only
            // if no row comes back.
            PreparedStatement ps = st.getConnection().prepareStatement("SELECT INDEX_NAME FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND INDEX_NAME = ?");
            try {
                ps.setString(1, tableName);
                ps.setString(2, indexName);
                ResultSet rs = ps.executeQuery();
                try {
                    if (!rs.next()) {
                        // Unlike the MERGE variant, column specs are not stripped here, so a spec
                        // like "name(255)" stays in the statement.
                        st.execute("CREATE INDEX " + indexName + " ON " + tableName + " (" + join(", ", cols) + ")");
                    }
                } finally {
                    // The result set and statement are closed even if the query or CREATE INDEX throws.
                    rs.close();
                }
            } finally {
                ps.close();
            }
        }

        @Override
        public void dropIndex(Statement st, String tableName, String indexName) throws SQLException {
            // The MySQL form names the table after ON.
            st.execute("DROP INDEX " + indexName + " ON " + tableName);
        }
    }

    /**
     * Represents an INDEX definition, i.e. name, table and columns.
     */
    public static class IndexDefinition {
        /**
         * All three fields must be non-null, because equals and hashCode call methods on them
         * without null checks.
         */
        final String name;
        final String table;
        final String columns;

        public IndexDefinition(String name, String table, String columns) {
            super();
            this.name = name;
            this.table = table;
            this.columns = columns;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // The classes must match exactly, so an instance of a subclass never equals a plain
            // IndexDefinition.
            if (getClass() != obj.getClass()) {
                return false;
            }
            IndexDefinition other = (IndexDefinition) obj;
            if (!name.equals(other.name)) {
                return false;
            }
            if (!table.equals(other.table)) {
                return false;
            }
            if (!columns.equals(other.columns)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // The hash starts from 0 and folds in name, table and columns in that order, the same
            // fields that equals compares.
            final int prime = 31;
            int result = 0;
            result = prime * result + name.hashCode();
            result = prime * result + table.hashCode();
            result = prime * result + columns.hashCode();
            return result;
        }
    }
}
