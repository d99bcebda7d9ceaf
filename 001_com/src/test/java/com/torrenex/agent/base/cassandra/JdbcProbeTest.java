package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.AgentBootstrap;
import com.torrenex.agent.base.PlatformInfo;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.ProbeRegistry;
import com.torrenex.agent.base.interception2.ProbeContext;
import com.torrenex.agent.base.trigger.xml.ConfigNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The JDBC probe as the agent starts it: registered by ProbeRegistry, configured from the session's probe settings and
 * switched to recording, with the native stand-in (stubs/) loaded. Each test makes the calls the callee class makes
 * around the driver's methods (enter, then exit) on an in-memory H2 database.
 */
class JdbcProbeTest {

    private static ProbeContext context;
    private static UnclosedConnectionTracker jdbc;
    private static Connection connection;

    @BeforeAll
    static void startProbe() throws Exception {
        PlatformInfo.setLibraryDir(new File(System.getProperty("torrenex.agent.libraryDir")));
        System.load(PlatformInfo.getLibraryFullPath("torrenex", false));
        ProbeRegistry.install();
        ConfigNode config = new ConfigNode();
        config.load(new StringReader("<config><probes><probe name=\"builtin.JdbcProbe\" recordAtOpen=\"true\"/></probes></config>"));
        ErrorReporter.configure(config);
        AgentBootstrap.setProbeRecording("builtin.JdbcProbe", true, true, null, false);
        context = (ProbeContext) ProbeRegistry.findProbe(-1);
        jdbc = (UnclosedConnectionTracker) context.getInterceptor();
        connection = DriverManager.getConnection("jdbc:h2:mem:jdbcprobe");
        connection.createStatement().execute("CREATE TABLE item(id INT, name VARCHAR(20))");
    }

    private static Map<String, Integer> recorded() {
        Map<String, Integer> counts = new HashMap<>();
        context.getDataRecorder().visitNodes(node -> counts.merge(node.getName(), node.getCount(), Integer::sum));
        return counts;
    }

    @Test
    void statementIsRecordedOnceWithItsLiteralsMasked() throws Exception {
        String sql = "SELECT name FROM item WHERE id = 42 AND name = 'x'";
        Statement statement = connection.createStatement();
        jdbc.beginWithSql(JdbcProbeTest.class, statement, sql);
        // a driver that calls its own execute methods inside: counted once
        jdbc.beginWithSql(JdbcProbeTest.class, statement, sql);
        statement.executeQuery(sql);
        jdbc.beginExecution(JdbcProbeTest.class);
        jdbc.beginExecution(JdbcProbeTest.class);

        assertEquals(1, recorded().get("SELECT name FROM item WHERE id = ? AND name = ?"));
    }

    @Test
    void statementWithTabsAndLineBreaksHasItsNumbersMasked() throws Exception {
        String sql = "SELECT name FROM item\r\nWHERE id =\t7\r\nAND id < 8";
        Statement statement = connection.createStatement();
        jdbc.beginWithSql(JdbcProbeTest.class, statement, sql);
        statement.executeQuery(sql);
        jdbc.beginExecution(JdbcProbeTest.class);

        assertEquals(1, recorded().get("SELECT name FROM item\r\nWHERE id =\t?\r\nAND id < ?"));
    }

    @Test
    void preparedStatementIsRecordedWithTheTextItWasPreparedWith() throws Exception {
        String sql = "UPDATE item SET name = ? WHERE id = ?";
        jdbc.addPendingSql(JdbcProbeTest.class, connection, sql);
        PreparedStatement prepared = connection.prepareStatement(sql);
        jdbc.cacheStatementText(prepared, JdbcProbeTest.class);
        // a failed prepare leaves no text behind for the next one
        jdbc.addPendingSql(JdbcProbeTest.class, connection, "SELEC broken");
        assertThrows(SQLException.class, () -> connection.prepareStatement("SELEC broken"));
        jdbc.popPendingSql(null, JdbcProbeTest.class);

        for (int i = 0; i < 2; i++) {
            jdbc.recordPrepared(JdbcProbeTest.class, prepared);
            prepared.setString(1, "y");
            prepared.setInt(2, i);
            prepared.executeUpdate();
            jdbc.completeExecution(JdbcProbeTest.class);
        }

        assertEquals(2, recorded().get(sql));
    }
}
