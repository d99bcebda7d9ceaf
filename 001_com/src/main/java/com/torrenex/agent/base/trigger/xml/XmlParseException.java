/*
 * Unchecked exception whose message names the element being parsed, or the XML definition as a
 * whole when the element name is null, and optionally the line.
 */
package com.torrenex.agent.base.trigger.xml;

public class XmlParseException extends RuntimeException {
    public static final int UNKNOWN_LINE = -1;

    /**
     * Only the three-argument constructor sets this, so the two-argument form reports UNKNOWN_LINE
     * (-1).
     */
    private int lineNumber = UNKNOWN_LINE;

    public XmlParseException(String elementName, String message) {
        super("XML Parse Exception during parsing of " + (elementName == null ? "the XML definition" : "a " + elementName + " element") + ": " + message);
    }
    
    public XmlParseException(String elementName, int lineNumber, String message) {
        super("XML Parse Exception during parsing of " + (elementName == null ? "the XML definition" : "a " + elementName + " element") + " at line " + lineNumber + ": " + message);
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
