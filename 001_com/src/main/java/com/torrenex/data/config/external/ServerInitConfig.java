/*
 * Bundles the recording configuration and the server configuration into one exportable initial
 * server setup. The second constructor routes the group configurations into the recording
 * configuration and the global settings plus every other collection into the server configuration.
 * export writes a serverInit root holding the recording configuration's own XML and a serverConfig
 * element with the bean-encoded server configuration; importXml reads the same two children back.
 */
package com.torrenex.data.config.external;

import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.config.sets.ActionSet;
import com.torrenex.data.config.sets.FilterSet;
import com.torrenex.data.config.sets.ThresholdSet;
import com.torrenex.data.config.sets.TransactionDefSet;
import com.torrenex.data.config.sets.TriggerSet;
import com.torrenex.data.user.LicenseKey;
import com.torrenex.data.user.User;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Initial server configuration, made of the recording configuration and the server configuration.
 */
public class ServerInitConfig implements ExternalConfig {
    private static final String SERVER_CONFIG_ELEMENT = "serverConfig";
    
    /**
     * Both parts start as default instances, so the no-argument constructor yields an empty but
     * usable configuration.
     */
    private RecordingConfig recordingConfig = new RecordingConfig();
    private ServerConfig serverConfig = new ServerConfig();
    
    public ServerInitConfig() {
    }

    public ServerInitConfig(GlobalConfig globalConfig,
            Collection<User> users,
            Collection<LicenseKey> licenseKeys,
            Collection<GroupConfig> groupConfigs,
            Collection<ActionSet> actionSets,
            Collection<FilterSet> filterSets,
            Collection<ThresholdSet> thresholdSets,
            Collection<TransactionDefSet> transactionDefSets,
            Collection<TriggerSet> triggerSets) 
    {
        serverConfig.setGlobalConfig(globalConfig);
        serverConfig.setUsers(users);
        serverConfig.setLicenseKeys(licenseKeys);
        serverConfig.setActionSets(actionSets);
        serverConfig.setFilterSets(filterSets);
        serverConfig.setThresholdSets(thresholdSets);
        serverConfig.setTransactionDefSets(transactionDefSets);
        serverConfig.setTriggerSets(triggerSets);
        // Group configurations are the only input stored on the recording side rather than in
        // ServerConfig.
        recordingConfig.setGroupConfigs(groupConfigs);
    }
    
    public RecordingConfig getRecordingConfig() {
        return recordingConfig;
    }
    
    public ServerConfig getServerConfig() {
        return serverConfig;
    }
    
    public void export(OutputStream out) throws IOException {
        try {
            final Element element = new Element("serverInit");
            element.addContent(recordingConfig.getXml());
            
            // ServerConfig is written as a bean-encoded element
            final Element serverConfigEl = new Element(SERVER_CONFIG_ELEMENT);
            serverConfigEl.addContent(ExportHelper.serialize(serverConfig));
            element.addContent(serverConfigEl);
            // writeXml also sets version="2" on the serverInit root before writing it.
            ExportHelper.writeXml(out, element);
        } catch (JDOMException ex) {
            // Wrapping lets callers handle one IOException type for both encoding and writing
            // failures.
            throw new IOException(ex);
        }
    }
    
    public void importXml(Element element) {
        recordingConfig.importXml(element.getChild("recordingConfig"));
        // The current serverConfig is passed as the fallback, so a missing, rejected or mistyped
        // serverConfig element leaves it unchanged.
        serverConfig = ExportHelper.decodeJava(element.getChild(SERVER_CONFIG_ELEMENT), ServerConfig.class, serverConfig);
    }
}
