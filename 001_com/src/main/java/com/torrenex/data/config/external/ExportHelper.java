package com.torrenex.data.config.external;

import com.welneria.framework.xml.XmlOutputProcessor;
import com.welneria.framework.xml.EncodingType;
import com.welneria.framework.xml.XmlBeanCodec;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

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
    static Element serialize(Object value) throws JDOMException, IOException {
        final XmlBeanCodec codec = new XmlBeanCodec(EncodingType.NORMALIZE);
        return codec.encode(value);
    }
    
    static void writeXml(OutputStream out, Element element) throws IOException {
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
            if (element != null) {
                final XMLOutputter xout = new XMLOutputter();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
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
}
