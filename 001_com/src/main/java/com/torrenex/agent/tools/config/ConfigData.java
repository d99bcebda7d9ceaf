/*
 * Turns one groupConfig XML element into a group entry: it reads the path and type attributes, and
 * decodes the nested agentConfig/java element into an AgentGroupConfig. The decoding writes the
 * DOM subtree out with the given Transformer and reads it back with java.beans.XMLDecoder. The
 * settings getters forward to that decoded object and return null when it is absent, and no member
 * changes the fields after construction.
 */
package com.torrenex.agent.tools.config;

import com.torrenex.agent.config.AgentGroupConfig;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.RecordingOptions;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.telemetry.TelemetrySettings;
import com.torrenex.agent.config.transactions.TransactionSettings;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class ConfigData {
    private String path;
    private VmType vmType;
    private AgentGroupConfig agentGroupConfig;
    public static final String GROUP_CONFIG = "groupConfig";
    public static final String PATH = "path";
    public static final String TYPE = "type";
    public static final String AGENT_CONFIG = "agentConfig";
    public static final String JAVA = "java";

    public ConfigData(XmlElement parent, Transformer transformer) throws TransformerException {
        this.path = parent.getAttribute(PATH,"");
        // A missing or non-numeric type attribute reaches fromDatabaseId as 0, because
        // getIntAttribute falls back to its default.
        this.vmType = VmType.fromDatabaseId(parent.getIntAttribute(TYPE,0));
        // getChild searches descendants at any depth, so agentConfig and java need not be direct
        // children; if either is missing, decodeObject gets an empty wrapper and agentGroupConfig
        // stays null.
        this.agentGroupConfig = this.<AgentGroupConfig>decodeObject(parent.getChild(AGENT_CONFIG).getChild(JAVA), transformer);
    }
    
    public String getPath() {
        return path;
    }
    
    public VmType getVmType() {
        return vmType;
    }
    
    public TransactionSettings getTransactionSettings() {
        return agentGroupConfig == null ? null : agentGroupConfig.getTransactionSettings();
    }
    
    public SamplingOptions getSamplingOptions() {
        return agentGroupConfig == null ? null : agentGroupConfig.getSamplingOptions();
    }
    
    public RecordingOptions getRecordingOptions() {
        return agentGroupConfig == null ? null : agentGroupConfig.getRecordingOptions();
    }
    
    public TelemetrySettings getTelemetrySettings() {
        return agentGroupConfig == null ? null : agentGroupConfig.getTelemetrySettings();
    }

    @Override
    public String toString() {
        return "ConfigData{" +
               "hierarchyPath='" + path + '\'' +
               ", vmType=" + vmType +
               ", agentGroupConfig=" + agentGroupConfig +
               '}';
    }
    
    /**
     * The cast to T is unchecked, so a decoded object of another class only fails with
     * ClassCastException where the result is assigned; passing this class's loader lets XMLDecoder
     * resolve classes visible to this tool.
     */
    private <T> T decodeObject(XmlElement parent, Transformer transformer) throws TransformerException {
        if (parent.getElement() != null) {
            // serialize the element and read it back as a java.beans XML object
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A Transformer with no stylesheet copies the element unchanged, so baos holds the
            // subtree as XML text in the form XMLDecoder reads.
            transformer.transform(new DOMSource(parent.getElement()), new StreamResult(baos));
            return (T) new XMLDecoder(
                         new ByteArrayInputStream(baos.toByteArray()), 
                         null, 
                         null, 
                         ConfigData.this.getClass().getClassLoader()).readObject();
        }
        // An absent element decodes to null rather than throwing, which the null checks in the
        // getters rely on.
        return null;
    }

}
