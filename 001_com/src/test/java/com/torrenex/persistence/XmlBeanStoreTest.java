package com.torrenex.persistence;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.torrenex.data.config.LdapUserMapping;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.util.SqlDialect;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class XmlBeanStoreTest {

    private static ComboPooledDataSource pool;

    @BeforeAll
    static void openPool() {
        // the "torrenex" pool of c3p0-config.xml, pointed at an in-memory H2 database
        pool = new ComboPooledDataSource("torrenex");
        pool.setJdbcUrl("jdbc:h2:mem:xmlbeans;DB_CLOSE_DELAY=-1");
        SqlDialect.selectDialect("H2");
    }

    @AfterAll
    static void closePool() {
        pool.close();
    }

    @Test
    void storesAndLoadsConfigBean() {
        XmlBeanStore store = new XmlBeanStore();
        LdapUserMapping mapping = new LdapUserMapping();
        mapping.setSearchBase("ou=people");
        mapping.setAccessLevel(AccessLevel.values()[0]);
        store.save(LdapUserMapping.class, mapping);
        assertNotNull(mapping.getId());

        mapping.setUserFilter("(uid=*)");
        store.save(LdapUserMapping.class, mapping);

        List<LdapUserMapping> all = store.findAll(LdapUserMapping.class);
        assertEquals(1, all.size());
        LdapUserMapping loaded = store.findById(LdapUserMapping.class, mapping.getId());
        assertEquals("ou=people", loaded.getSearchBase());
        assertEquals("(uid=*)", loaded.getUserFilter());
        assertEquals(AccessLevel.values()[0], loaded.getAccessLevel());
        assertEquals(mapping.getId(), loaded.getId());
    }
}
