/*
 * Converts configuration beans to and from XML for import and export. serialize turns a bean into
 * a JDOM element through the bean codec, and writeXml stamps the root with a version and
 * pretty-prints it to a stream. On import, decodeJava takes the "java" child, checks its whole
 * subtree with isWrittenByExport, and replays it through XMLDecoder only if every node passes,
 * otherwise falling back to a caller-given default.
 */
package com.torrenex.data.config.external;

import com.welneria.framework.xml.XmlOutputProcessor;
import com.welneria.framework.xml.EncodingType;
import com.welneria.framework.xml.XmlBeanCodec;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Helper for imports/exports.
 */
@SuppressWarnings("nls")
class ExportHelper {
    // What the export's XMLEncoder writes for the exported beans: its elements, the product's own classes and the JDK
    // classes below, and the methods of lists, maps and enums. XMLDecoder would create any class and call any method a
    // document names, so a document naming anything else is not decoded.
    private static final Set<String> ELEMENTS = Set.of("java", "object", "void", "array", "class", "string", "null",
            "boolean", "byte", "char", "short", "int", "long", "float", "double");
    private static final Set<String> JDK_CLASSES = Set.of("java.beans.XMLDecoder", "java.lang.Enum", "java.util.ArrayList",
            "java.util.Date", "java.util.EnumMap", "java.util.LinkedHashSet");
    private static final Set<String> METHODS = Set.of("add", "get", "put", "remove", "set", "valueOf");
    
    /**
     * Uses the NORMALIZE encoding type; JDOMException and IOException from the codec propagate
     * unchanged to the caller.
     */
    static Element serialize(Object value) throws JDOMException, IOException {
        final XmlBeanCodec codec = new XmlBeanCodec(EncodingType.NORMALIZE);
        return codec.encode(value);
    }
    
    static void writeXml(OutputStream out, Element element) throws IOException {
        // The attribute is set on the passed element itself, so the caller's element is modified
        // as well as written.
        element.setAttribute("version", String.valueOf(2));
        XMLOutputter outp = new XMLOutputter();
        outp.setFormat(Format.getPrettyFormat());
        outp.setXMLOutputProcessor(XmlOutputProcessor.INSTANCE);
        outp.output(new Document(element), out);
    }
    
    @SuppressWarnings("unchecked")
    static <T> T decodeJava(Element parent, Class<T> type, T defaultValue) {
        if (parent != null) {
            final Element element = parent.getChild("java");
            if (element != null && isWrittenByExport(element)) {
                final XMLOutputter xout = new XMLOutputter();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    // XMLDecoder reads a byte stream, so the checked element is first written back
                    // out as XML text.
                    xout.output(element, out);
                } catch (IOException e) {
                    // Will not happen
                    throw new RuntimeException(e);
                }
                
                final XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()));
                final Object object = decoder.readObject();
                decoder.close();
                
                if (type.isInstance(object)) {
                    return (T) object;
                }
            }
        }
        return defaultValue;
    }
    
    private static boolean isWrittenByExport(Element element) {
        // A <class> element carries its class name as text, the others in a class attribute; an
        // element with neither gives null and passes the class test.
        final String className = element.getName().equals("class") ? element.getTextTrim() : element.getAttributeValue("class");
        final String method = element.getAttributeValue("method");
        // Example: <object class="java.util.HashMap"> fails because the name neither starts with
        // com.torrenex. nor is listed, while <void method="add"> passes.
        if (!ELEMENTS.contains(element.getName())
                || className != null && !className.startsWith("com.torrenex.") && !JDK_CLASSES.contains(className)
                || method != null && !METHODS.contains(method)) {
            return false;
        }
        // Every descendant must pass as well, so a single rejected child rejects the whole
        // document.
        for (Element child : element.getChildren()) {
            if (!isWrittenByExport(child)) {
                return false;
            }
        }
        return true;
    }
}
