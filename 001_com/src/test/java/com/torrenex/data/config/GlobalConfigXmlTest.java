package com.torrenex.data.config;

import com.torrenex.agent.config.VmType;
import com.torrenex.data.config.external.RecordingConfig;
import com.torrenex.data.config.triggers.PolicyTrigger;
import com.torrenex.data.config.triggers.TriggerSettings;
import com.torrenex.data.config.triggers.actions.WebhookAction;
import com.torrenex.data.vmdata.VmIdentifier;
import com.welneria.framework.xml.XmlBeanCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GlobalConfigXmlTest {

    @Test
    void credentialsAreStoredObfuscatedAndComeBackAfterDeobfuscation() {
        GlobalConfig config = new GlobalConfig();
        config.setAlertDays(12);
        config.setFrequencyUnit(FrequencyUnit.PER_HOUR);
        config.getSmtpConfig().setUserName("mailer");
        config.getSmtpConfig().setPassword("s3cret-pw");
        config.getLdapConfig().setPassword("ldap-pw");

        XmlBeanCodec codec = new XmlBeanCodec();
        Element stored = codec.encode(config.toObfuscatedConfig());
        String xml = new XMLOutputter().outputString(stored);
        assertFalse(xml.contains("s3cret-pw"));
        assertFalse(xml.contains("ldap-pw"));
        assertEquals("s3cret-pw", config.getSmtpConfig().getPassword());

        GlobalConfig loaded = (GlobalConfig) codec.decode(stored);
        loaded.deobfuscate();
        assertEquals("mailer", loaded.getSmtpConfig().getUserName());
        assertEquals("s3cret-pw", loaded.getSmtpConfig().getPassword());
        assertEquals("ldap-pw", loaded.getLdapConfig().getPassword());
        assertEquals(12, loaded.getAlertDays());
        assertEquals(FrequencyUnit.PER_HOUR, loaded.getFrequencyUnit());
    }

    @Test
    void groupConfigWithTriggersRoundTrips() {
        PolicyTrigger trigger = new PolicyTrigger();
        trigger.setFilter("/shop/*");
        WebhookAction action = new WebhookAction();
        action.setUrl("http://127.0.0.1:8080/hook");
        trigger.setTriggerActions(new ArrayList<>(Collections.singletonList(action)));
        GroupConfig config = GroupConfig.createDefault();
        TriggerSettings settings = new TriggerSettings();
        settings.setTriggers(new ArrayList<>(Collections.singletonList(trigger)));
        config.setTriggerSettings(settings);

        XmlBeanCodec codec = new XmlBeanCodec();
        GroupConfig loaded = (GroupConfig) codec.decode(codec.encode(config));
        PolicyTrigger loadedTrigger = (PolicyTrigger) loaded.getTriggerSettings().getTriggers().get(0);
        assertEquals("/shop/*", loadedTrigger.getFilter());
        assertTrue(loadedTrigger.matches("/shop/cart"));
        assertFalse(loadedTrigger.matches("/admin/shop"));
        assertEquals("http://127.0.0.1:8080/hook", ((WebhookAction) loadedTrigger.getTriggerActions().get(0)).getUrl());
        assertTrue(loaded.isRoot());
    }

    @Test
    void exportedGroupsImportBack() throws Exception {
        RecordingConfig export = new RecordingConfig();
        export.setGroupConfigs(Arrays.asList(GroupConfig.createDefault(), GroupConfig.createDefault(new VmIdentifier("prod/web", VmType.POOL))));

        RecordingConfig imported = new RecordingConfig();
        imported.importXml(export.getXml());
        List<GroupConfig> groups = new ArrayList<>(imported.getGroupConfigs());
        assertEquals(2, groups.size());
        assertTrue(groups.get(0).isRoot());
        assertEquals(new VmIdentifier("prod/web", VmType.POOL), groups.get(1).getGroupIdentifier());
    }
}
