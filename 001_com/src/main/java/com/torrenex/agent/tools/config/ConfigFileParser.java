/*
 * Reads an exported configuration XML file and returns one ConfigData per groupConfig element. The
 * root must be either serverInit, which wraps a recordingConfig element, or recordingConfig
 * itself, and in both cases the root needs a version attribute no greater than MAX_VERSION. The
 * constructor builds one DocumentBuilder and one Transformer, and every parse call and every group
 * decode reuses them.
 */
package com.torrenex.agent.tools.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ConfigFileParser {
    
    /**
     * Highest file version accepted; lower values, including 0 or negatives, pass checkVersion.
     */
    public static final int MAX_VERSION = 2;
    public static final String SERVER_INIT_TAG = "serverInit";
    public static final String RECORDING_CONFIG_TAG = "recordingConfig";
    public static final String VERSION_TAG = "version";
    private DocumentBuilder documentBuilder;
    private Transformer transformer;

    public ConfigFileParser() throws ParserConfigurationException, TransformerConfigurationException {
        documentBuilder = XmlElement.newDocumentBuilder();
        try {
            // Asks for the platform's built-in XSLTC factory by class name; any Throwable, such as
            // the class being unavailable on this runtime, falls back to the default factory
            // lookup.
            transformer = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null).newTransformer();
        } catch (Throwable e) {
            transformer = TransformerFactory.newInstance().newTransformer();
        }
    }
    
    public List<ConfigData> parse(File inputFile) throws IOException, ParserConfigurationException, SAXException, TransformerException {
        List<ConfigData> list = new ArrayList<ConfigData>();
        XmlElement document = parseDocument(inputFile);
        String rootTag = document.getTagName();
        if (rootTag.equals(SERVER_INIT_TAG)) {
            checkVersion(document);
            // getChild takes the first recordingConfig at any depth below serverInit, not only a
            // direct child.
            XmlElement recordingConfig = document.getChild(RECORDING_CONFIG_TAG);
            // A missing element comes back as a wrapper holding null, not as null, so the element
            // has to be checked here.
            if (recordingConfig.getElement() == null) {
                throw new RuntimeException("element " + RECORDING_CONFIG_TAG + " not found");
            }
            parseGroups(list, recordingConfig);
        } else if (rootTag.equals(RECORDING_CONFIG_TAG)) {
            checkVersion(document);
            parseGroups(list, document);
        } else {
            throw new RuntimeException("unknown root element: " + document.getTagName());
        }

        return list;
    }

    /**
     * Only direct groupConfig children are collected, appended in document order; groupConfig
     * elements nested deeper are skipped.
     */
    private void parseGroups(final List<ConfigData> list, XmlElement recordingConfig) throws TransformerException, ParserConfigurationException {
        recordingConfig.forEachChild(ConfigData.GROUP_CONFIG, new XmlElement.ElementHandler() {
            @Override
            public void handle(XmlElement child) throws ParserConfigurationException, TransformerException {
                list.add(new ConfigData(child, transformer));
            }
        });
    }
    private void checkVersion(XmlElement document) {
        // A missing attribute reads as "", so absent and empty versions both end up in the error
        // below.
        String mandatoryVersion = document.getAttributeOrEmpty(VERSION_TAG);
        if (mandatoryVersion.isEmpty()) {
            throw new RuntimeException("file version not found");
        }
        // A non-numeric version throws NumberFormatException; version="2" passes, while
        // version="3" fails the check that follows.
        int version = Integer.parseInt(mandatoryVersion);
        if (version > MAX_VERSION) {
            throw new RuntimeException("version too new: " + version + ", expected: " + MAX_VERSION);
        }
    }

    private XmlElement parseDocument(File inputFile) throws SAXException, IOException, ParserConfigurationException {
        Document document = documentBuilder.parse(inputFile);
        return new XmlElement(document.getDocumentElement());
    }


}
