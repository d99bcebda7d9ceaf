package com.torrenex.data.config.external;

import com.torrenex.agent.config.AgentGroupConfig;
import com.torrenex.data.config.GroupConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * The group configs of an exported configuration: one groupConfig element per group with its path
 * and type, its agent settings (the format the agent's ConfigExporter reads) and the bean-encoded group.
 */
public class RecordingConfig implements ExternalConfig {
    private static final String ELEMENT = "recordingConfig";
    private static final String GROUP_ELEMENT = "groupConfig";

    private List<GroupConfig> groupConfigs = new ArrayList<>();

    public Collection<GroupConfig> getGroupConfigs() {
        return groupConfigs;
    }

    public void setGroupConfigs(Collection<GroupConfig> groupConfigs) {
        this.groupConfigs = new ArrayList<>(groupConfigs);
    }

    public Element getXml() throws JDOMException, IOException {
        Element element = new Element(ELEMENT);
        for (GroupConfig groupConfig : groupConfigs) {
            AgentGroupConfig agentConfig = new AgentGroupConfig(groupConfig.getRecordingOptions(), groupConfig.getTransactionSettings(),
                    groupConfig.getSamplingOptions(), groupConfig.getTelemetrySettings());
            Element group = new Element(GROUP_ELEMENT).setAttribute("path", groupConfig.getHierarchyPath())
                    .setAttribute("type", String.valueOf(groupConfig.getGroupType().getDatabaseId()));
            group.addContent(new Element("agentConfig").addContent(ExportHelper.serialize(agentConfig)));
            group.addContent(ExportHelper.serialize(groupConfig));
            element.addContent(group);
        }
        return element;
    }

    public void export(OutputStream out) throws IOException {
        try {
            ExportHelper.writeXml(out, getXml());
        } catch (JDOMException e) {
            throw new IOException(e);
        }
    }

    public void importXml(Element element) {
        groupConfigs = new ArrayList<>();
        if (element != null) {
            for (Element group : element.getChildren(GROUP_ELEMENT)) {
                GroupConfig groupConfig = ExportHelper.decodeJava(group, GroupConfig.class, null);
                if (groupConfig != null) {
                    groupConfigs.add(groupConfig);
                }
            }
        }
    }
}
