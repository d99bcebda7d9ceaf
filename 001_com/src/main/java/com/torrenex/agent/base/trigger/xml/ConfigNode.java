package com.torrenex.agent.base.trigger.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * An element of the agent's XML config: its name, attributes, child elements and text. Every typed
 * getter gives its default when the attribute is missing.
 */
public class ConfigNode {

    private String name;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final Vector<ConfigNode> children = new Vector<ConfigNode>();
    private String text = "";

    public ConfigNode() {
    }

    private ConfigNode(String name) {
        this.name = name;
    }

    /**
     * Reads an XML document; this node becomes its root element. Malformed XML throws an
     * XmlParseException.
     */
    public void load(Reader reader) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
        } catch (SAXParseException e) {
            throw new XmlParseException(null, e.getLineNumber(), e.getMessage());
        } catch (SAXException | ParserConfigurationException e) {
            throw new XmlParseException(null, e.getMessage());
        }
        attributes.clear();
        children.clear();
        copy(root, this);
    }

    private static void copy(Element element, ConfigNode node) {
        node.name = element.getTagName();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            node.attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                ConfigNode childNode = new ConfigNode();
                copy((Element) child, childNode);
                node.children.add(childNode);
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        node.text = text.toString().trim();
    }

    /**
     * Makes this node the root of a config that has no sessions yet, for an agent that starts
     * without a config file. The directory is the agent's own, which holds no sessions either.
     */
    public void initRoot(String directory) {
        name = "config";
        attributes.clear();
        children.clear();
        text = "";
        children.add(new ConfigNode("sessions"));
    }

    /** The element name. */
    public String getName() {
        return name;
    }

    /** The child elements in document order. */
    public Vector<ConfigNode> getChildren() {
        return children;
    }

    /** The element's own text, trimmed; "" when it has none. */
    public String getText() {
        return text;
    }

    /** The attribute value, or null if the attribute is missing. */
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public String getAttribute(String key, String defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : value;
    }

    /** True only for the value "true", case ignored. */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String key, int defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
