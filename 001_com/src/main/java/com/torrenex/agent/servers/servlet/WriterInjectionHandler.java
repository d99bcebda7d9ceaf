package com.torrenex.agent.servers.servlet;

import java.io.PrintWriter;

/**
 * Handler used to inject the tracker script into a PrintWriter.
 */
public class WriterInjectionHandler extends InjectionBase {
    private PrintWriter writer;

    public WriterInjectionHandler(PrintWriter writer, String contextPath) {
        super(contextPath);
        this.writer = writer;
    }

    /**
     * Process character and write inject script if HEAD tag is found.
     * 
     * @param c
     *            The character.
     * @return true if the character has been processed, false if it should be written to the underlying stream.
     */
    public boolean processChar(int c) {
        // On a match, the character is written before the script so that the script follows '>'.
        if (!canInject())
            return false;

        int feed = scanner.feed((char) c);
        if (feed == HeadTagScanner.REJECT) {
            done = true;
            return false;
        } else if (feed == HeadTagScanner.CONTINUE) {
            return false;
        }

        writer.write(c);
        writer.write(buildScriptTags());
        done = true;
        return true;
    }

    /**
     * Process a string and write the injection script if HEAD tag is found.
     * 
     * @param s
     *            The string to process.
     * @param off
     *            The starting index of the string.
     * @param len
     *            The length of the string.
     * @return true if the string has been processed, false if it should be written to the underlying stream.
     */
    public boolean processString(String s, int off, int len) {
        if (!canInject())
            return false;

        // The scanner returns the count of characters up to and including '>', or REJECT or
        // CONTINUE, both of which are negative.
        int scan = scanner.scan(s, off, len);
        if (scan == HeadTagScanner.REJECT) {
            done = true;
            return false;
        } else if (scan == HeadTagScanner.CONTINUE) {
            return false;
        }

        writer.write(s, off, scan); // write part before head tag close
        writer.write(buildScriptTags()); // write script after head tag

        if (len > scan) { // if applicable, write part after head tag
            writer.write(s, off + scan, len - scan);
        }

        done = true;
        return true;
    }

    /**
     * Process characters and write injection script if HEAD tag is found.
     * 
     * @param c
     *            The characters to process.
     * @param off
     *            The starting index of the array.
     * @param len
     *            The length of the array.
     * @return true if the characters have been processed, false if they should be written to the underlying stream.
     */
    public boolean processChars(char[] c, int off, int len) {
        if (!canInject())
            return false;

        int scan = scanner.scan(c, off, len);
        if (scan == HeadTagScanner.REJECT) {
            done = true;
            return false;
        } else if (scan == HeadTagScanner.CONTINUE) {
            return false;
        }

        writer.write(c, off, scan); // write part before head tag close
        writer.write(buildScriptTags()); // write script after head tag

        if (len > scan) { // if applicable, write part after head tag
            writer.write(c, off + scan, len - scan);
        }

        done = true;
        return true;
    }
}
