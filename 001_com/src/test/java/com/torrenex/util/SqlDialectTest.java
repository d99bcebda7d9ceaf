package com.torrenex.util;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SqlDialectTest {

    @Test
    void mysqlDialectStatements() throws Exception {
        SqlDialect.selectDialect("MySQL");
        SqlDialect dialect = SqlDialect.getInstance();
        assertEquals("INSERT INTO t (a, b) values (?, ?) ON DUPLICATE KEY UPDATE a=values(a), b=values(b)",
                dialect.buildUpsert("t", "a", "b"));

        List<String> executed = new ArrayList<>();
        Statement st = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Statement.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("execute")) {
                        executed.add((String) args[0]);
                        return true;
                    }
                    return null;
                });
        dialect.createTable(st, "v(id INT)", "latin1");
        dialect.dropIndex(st, "v", "v_idx");
        assertEquals(List.of("CREATE TABLE IF NOT EXISTS v(id INT) ENGINE=MyISAM DEFAULT CHARSET=latin1",
                "DROP INDEX v_idx ON v"), executed);
    }

    @Test
    void otherDatabasesGetMerge() {
        SqlDialect.selectDialect("H2");
        assertEquals("MERGE INTO t (a, b) values (?, ?)", SqlDialect.getInstance().buildUpsert("t", "a", "b"));
    }
}
