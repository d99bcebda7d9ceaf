/*
 * Wraps a DOM Element so that an absent element is harmless: a wrapper may hold null, and then
 * attribute and text reads return their defaults, iteration does nothing, and getChild returns
 * another empty wrapper. Callers can therefore chain getChild calls and test getElement() once at
 * the end. A static factory also creates the DocumentBuilder used for parsing, with external
 * entities, external DTD loading and XInclude switched off where the parser supports it.
 */
package com.torrenex.agent.tools.config;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlElement {
    /**
     * Null stands for an element that was not found.
     */
    private final Element element;
    
    public XmlElement(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
    
    public String getTagName() {
        return element.getTagName();
    }
    
    public interface ElementHandler {
        void handle(XmlElement element) throws ParserConfigurationException, TransformerException;
    }
    
    /**
     * Walks only direct children, skipping text and comment nodes, and matches the tag name
     * exactly; an exception from the handler stops the walk and propagates.
     */
    public void forEachChild(String tagName, ElementHandler handler) throws TransformerException, ParserConfigurationException {
        if (element != null) {
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node instanceof Element) {
                    Element currentElement = (Element) node;
                    if (tagName.equals(currentElement.getTagName())) {
                        handler.handle(new XmlElement(currentElement));
                    }
                }
            }
        }
    }
    
    /**
     * getElementsByTagName returns matches at any depth in document order, excluding this element
     * itself.
     */
    public void forEachDescendant(String tagName, ElementHandler handler) throws TransformerException, ParserConfigurationException {
        if (element != null) {
            NodeList elements = element.getElementsByTagName(tagName);
            for (int i = 0; i < elements.getLength(); i++) {
                handler.handle(new XmlElement((Element) elements.item(i)));
            }
        }        
    }

    /**
     * An empty default uses DOM getAttribute, which returns "" for a missing attribute, so missing
     * and empty read the same. Any other default, null included, checks for the attribute first:
     * with default "x", a missing attribute gives "x" but v="" gives "".
     */
    public String getAttribute(String attributeName, String defaultValue) {
        if (element == null) {
            return defaultValue;
        }
        if ("".equals(defaultValue)) { // default value "" -> get does not return null
            return element.getAttribute(attributeName);
        } else {
            Node namedItem = element.getAttributes().getNamedItem(attributeName);
            if (namedItem == null) {
                return defaultValue;
            } else {
                return namedItem.getNodeValue();
            }
        }
    }
    
    /**
     * A missing attribute reads as "", which fails to parse and so yields defaultValue; " 5" also
     * yields the default, since parseInt does not trim spaces.
     */
    public int getIntAttribute(String attributeName, int defaultValue) {
        String s = getAttributeOrEmpty(attributeName);
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Only the exact text "true" gives true, so "TRUE" or "yes" give false; defaultValue is
     * returned only when the attribute is missing.
     */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        String s = getAttribute(name, null);
        if (s != null) {
            try {
                return "true".equals(s);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }
    
    public String getAttributeOrEmpty(String attributeName) {
        return getAttribute(attributeName, "");
    }
    
    /**
     * Returns the first match at any depth in document order, not only among direct children, or
     * an empty wrapper when nothing matches.
     */
    public XmlElement getChild(String tagName) {
        if (element != null) {
            NodeList list = element.getElementsByTagName(tagName);
            if (list.getLength() > 0) {
                return new XmlElement((Element) list.item(0));
            }
        }
        return new XmlElement(null);
    }
    
    /**
     * getTextContent concatenates the text of all descendants, not just the element's own text
     * nodes.
     */
    public String getTextOrDefault(String defaultValue) {
        return element == null ? defaultValue : element.getTextContent();
    }
    
    public String getText() {
        return getTextOrDefault("");
    }

    /**
     * Tries the platform's built-in Xerces factory by class name and falls back to the default
     * lookup on any Throwable; both paths apply the same feature settings before creating the
     * builder.
     */
    public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null);
            disableExternalEntities(factory);
            return factory.newDocumentBuilder();
        } catch (Throwable e) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(factory);
            return factory.newDocumentBuilder();
        }
    }

    // config files need no external entities or DTDs
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
        disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        factory.setXIncludeAware(false);
    }

    /**
     * A parser that rejects a feature still yields a builder, only without that one setting.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
    }

}
