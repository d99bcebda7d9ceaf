package com.torrenex.data.config;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.data.config.external.RecordingConfig;
import com.torrenex.data.config.external.ServerInitConfig;
import com.torrenex.data.config.sets.ActionSet;
import com.torrenex.data.config.triggers.PolicyTrigger;
import com.torrenex.data.config.triggers.TriggerSettings;
import com.torrenex.data.config.triggers.actions.WebhookAction;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.vmdata.VmIdentifier;
import com.welneria.framework.xml.XmlBeanCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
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

    @Test
    void exportedServerImportsBack() throws Exception {
        GlobalConfig global = new GlobalConfig();
        global.setAlertDays(12);
        User user = new User();
        user.setLoginName("ops");
        user.setAccessLevel(AccessLevel.PROFILER);
        user.setGroupNames(new ArrayList<>(Collections.singletonList("prod")));
        user.setLastLogin(new Date(5000));
        ActionSet actions = new ActionSet();
        WebhookAction action = new WebhookAction();
        action.setUrl("http://127.0.0.1:8080/hook");
        actions.setItems(new ArrayList<>(Collections.singletonList(action)));
        GroupConfig group = GroupConfig.createDefault();
        group.getRecordingOptions().getProbeConfigs().get(TorrenexProbe.JDBC).setRecord(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ServerInitConfig(global, new ArrayList<>(Arrays.asList(user)), new ArrayList<>(), Arrays.asList(group),
                new ArrayList<>(Arrays.asList(actions)), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>())
                .export(out);

        ServerInitConfig imported = new ServerInitConfig();
        imported.importXml(new SAXBuilder().build(new ByteArrayInputStream(out.toByteArray())).getRootElement());
        assertEquals(12, imported.getServerConfig().getGlobalConfig().getAlertDays());
        User importedUser = imported.getServerConfig().getUsers().iterator().next();
        assertEquals("ops", importedUser.getLoginName());
        assertEquals(AccessLevel.PROFILER, importedUser.getAccessLevel());
        assertEquals(Collections.singletonList("prod"), importedUser.getGroupNames());
        assertEquals(new Date(5000), importedUser.getLastLogin());
        ActionSet importedActions = imported.getServerConfig().getActionSets().iterator().next();
        assertEquals("http://127.0.0.1:8080/hook", ((WebhookAction) importedActions.getItems().get(0)).getUrl());
        GroupConfig importedGroup = imported.getRecordingConfig().getGroupConfigs().iterator().next();
        assertFalse(importedGroup.getRecordingOptions().getProbeConfigs().get(TorrenexProbe.JDBC).isRecord());
    }

    @Test
    void importCreatesNoClassTheExportDoesNotWrite() throws Exception {
        String xml = "<serverInit><serverConfig><java class=\"java.beans.XMLDecoder\">"
                + "<object class=\"com.torrenex.data.config.external.ServerConfig\"><void property=\"users\">"
                + "<object class=\"java.util.ArrayList\"><void method=\"add\"><object class=\"java.lang.ProcessBuilder\">"
                + "<array class=\"java.lang.String\" length=\"0\"/></object></void></object>"
                + "</void></object></java></serverConfig></serverInit>";

        ServerInitConfig imported = new ServerInitConfig();
        imported.importXml(new SAXBuilder().build(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getRootElement());
        assertTrue(imported.getServerConfig().getUsers().isEmpty());
    }
}
