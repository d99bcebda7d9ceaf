package com.torrenex.callsite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The statements of one connection that find and add names in a name table. Open it with
 * JdbcExecutor.openIdAllocator and close it before the connection.
 */
public class IdAllocator implements AutoCloseable {
    private final PreparedStatement find;
    private final PreparedStatement insert;

    IdAllocator(Connection connection, String table) throws SQLException {
        find = connection.prepareStatement("SELECT id, name FROM " + table + " WHERE kind=? AND hash=?");
        insert = connection.prepareStatement("INSERT INTO " + table + " (kind, hash, name) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
    }

    /**
     * 0 when the name is not in the table.
     */
    long find(int kind, String name) throws SQLException {
        find.setInt(1, kind);
        find.setInt(2, name.hashCode());
        try (ResultSet rs = find.executeQuery()) {
            while (rs.next()) {
                if (name.equals(rs.getString(2))) {
                    return rs.getLong(1);
                }
            }
        }
        return 0;
    }

    long insert(int kind, String name) throws SQLException {
        insert.setInt(1, kind);
        insert.setInt(2, name.hashCode());
        insert.setString(3, name);
        insert.executeUpdate();
        try (ResultSet rs = insert.getGeneratedKeys()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Override
    public void close() throws SQLException {
        find.close();
        insert.close();
    }
}
