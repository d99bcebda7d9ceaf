package com.torrenex.data.config.external;

import com.torrenex.data.config.GroupConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * The group configs of an exported configuration, as an XML element of bean-encoded groups.
 */
public class RecordingConfig implements ExternalConfig {
    private static final String ELEMENT = "recordingConfig";

    private List<GroupConfig> groupConfigs = new ArrayList<>();

    public Collection<GroupConfig> getGroupConfigs() {
        return groupConfigs;
    }

    public void setGroupConfigs(Collection<GroupConfig> groupConfigs) {
        this.groupConfigs = new ArrayList<>(groupConfigs);
    }

    public Element getXml() throws JDOMException, IOException {
        Element element = new Element(ELEMENT);
        element.addContent(ExportHelper.serialize(new ArrayList<>(groupConfigs)));
        return element;
    }

    public void export(OutputStream out) throws IOException {
        try {
            ExportHelper.writeXml(out, getXml());
        } catch (JDOMException e) {
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public void importXml(Element element) {
        groupConfigs = ExportHelper.decodeJava(element, ArrayList.class, new ArrayList<GroupConfig>());
    }
}
