package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.cassandra.AddressFormat;
import com.torrenex.agent.base.cassandra.RmiConfig;
import com.torrenex.agent.base.cassandra.SqlConfiguration;
import com.torrenex.agent.base.config.ConfigKeys;
import com.torrenex.agent.base.interceptor.TrackingConfig;
import com.torrenex.agent.base.trigger.xml.ConfigNode;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class ProbeSettingsXmlTest {

    @Test
    void jdbcSettingsFromConfigKeysRoundTripThroughAnElement() throws Exception {
        SqlConfiguration written = (SqlConfiguration) ConfigKeys.createProbe("builtin.JdbcProbe");
        written.setReplaceUnpreparedLiterals(true);
        written.setRecordAtOpen(true);
        Element element = new Element("probe");
        written.attach(element);
        // Only values that differ from their defaults are written.
        assertEquals(2, element.getAttributes().size());

        SqlConfiguration read = (SqlConfiguration) ConfigKeys.createProbe("builtin.JdbcProbe");
        read.detach(element);
        assertEquals(written, read);
        assertTrue(read.getRecordAtOpen());
    }

    @Test
    void jdbcSettingsLoadFromTheSessionConfig() throws Exception {
        ConfigNode node = new ConfigNode();
        node.load(new StringReader("<probe keepLiteralsForEvents=\"false\" trackUnclosed=\"true\"/>"));
        SqlConfiguration config = new SqlConfiguration();
        config.loadScripts(node);
        assertFalse(config.getKeepLiteralsForEvents());
        assertTrue(config.getTrackUnclosed());
    }

    @Test
    void trackingIdsAreChildElementsAndBadIdsAreSkipped() {
        TrackingConfig written = new TrackingConfig();
        written.setIds(Arrays.asList(3, 7));
        Element element = new Element("probe");
        written.attach(element);
        element.addContent(new Element("id").setAttribute("value", "x"));

        TrackingConfig read = new TrackingConfig();
        read.detach(element);
        assertEquals(Arrays.asList(3, 7), read.getIds());
    }

    @Test
    void rmiReadsTheLegacyNumericSplitValue() {
        RmiConfig config = new RmiConfig();
        config.detach(new Element("probe").setAttribute("split", "2"));
        assertTrue(config.getSplit());
        assertEquals(AddressFormat.IP_AND_PORT, config.getSplitType());

        Element written = new Element("probe");
        config.attach(written);
        assertEquals("ipAndPort", written.getAttributeValue("splitType"));
    }

    @Test
    void eachFamilysSettingsLoadFromTheSessionConfigAndRoundTripThroughAnElement() throws Exception {
        String[][] families = {
                {"builtin.HttpServerProbe", "fullQuery=\"true\""},
                {"builtin.HttpClientProbe", "timing=\"initialResponse\""},
                {"builtin.PersistenceProbe", "hibernate4=\"false\""},
                {"builtin.MongoDbProbe", "keepPrimitiveData=\"true\""},
                {"builtin.JmsProbe", "recordSynchronous=\"false\""},
                {"builtin.EmbeddedProbe", "splitting=\"false\""},
        };
        for (String[] family : families) {
            ConfigNode node = new ConfigNode();
            node.load(new StringReader("<probe " + family[1] + "/>"));
            BaseConfig loaded = ConfigKeys.createProbe(family[0]);
            loaded.loadScripts(node);
            assertNotEquals(ConfigKeys.createProbe(family[0]), loaded, family[0]);

            Element element = new Element("probe");
            loaded.attach(element);
            BaseConfig read = ConfigKeys.createProbe(family[0]);
            read.detach(element);
            assertEquals(loaded, read, family[0]);
        }
    }
}
