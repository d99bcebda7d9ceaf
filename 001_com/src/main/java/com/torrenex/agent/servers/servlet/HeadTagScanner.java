package com.torrenex.agent.servers.servlet;

/**
 * Helper class that keeps a buffer of intercepted data and tries to detect if the HEAD tag is found.
 */
public class HeadTagScanner {
    /**
     * Both codes are negative so they cannot collide with a positive match length from scan.
     */
    public static final int REJECT = -1;
    public static final int CONTINUE = -2;

    private ScanState state = ScanState.NONE;

    private boolean inSingleQuote;
    private boolean inDoubleQuote;
    private boolean selfClosing;

    private StringBuilder buffer = new StringBuilder();
    private String tagName;

    public int scan(CharSequence s, int off, int len) {
        for (int i = 0; i < len; i++) {
            int feed = feed(s.charAt(off + i));
            if (feed == REJECT) {
                return REJECT;
            } else if (feed == 1) {
                return i + 1;
            }
        }

        return CONTINUE;
    }

    public int scan(char[] s, int off, int len) {
        for (int i = 0; i < len; i++) {
            int feed = feed(s[i + off]);
            if (feed == REJECT) {
                return REJECT;
            } else if (feed == 1) {
                return i + 1;
            }
        }

        return CONTINUE;
    }

    /**
     * Returns 1 when the head tag closes on this character, REJECT when another tag comes first,
     * and CONTINUE otherwise. State carries across calls, so chunk boundaries may split tags.
     */
    public int feed(char c) {
        // Quote tracking applies only inside attributes, so a '>' inside a quoted value does not
        // end the tag.
        if (inSingleQuote) { // in single quote
            if (c == '\'') { // single quote closed
                inSingleQuote = false;
            }
        } else if (inDoubleQuote) { // in double quote
            if (c == '"') { // double quote closed
                inDoubleQuote = false;
            }
        } else if (state == ScanState.NONE) { // no special state
            if (c == '<') { // start of a new tag
                state = ScanState.OPENED;
            }
        } else if (state == ScanState.OPENED) { // <
            if (!isWhitespace(c)) { // not <\s
                buffer.append(c);
                state = ScanState.NAME;
            }
        } else if (state == ScanState.NAME) { // <N
            if (c == '>') { // <N>
                tagName = buffer.toString();
                buffer.setLength(0);
                state = ScanState.NONE;

                // Doctype, processing instructions and the html tag may come before head, while
                // any other tag ends the search.
                if (tagName.equalsIgnoreCase("head")) {
                    return 1;
                } else if (tagName.startsWith("!") || tagName.startsWith("?") || tagName.equalsIgnoreCase("html")) {
                    // continue
                } else {
                    return REJECT;
                }
            } else if (!isWhitespace(c)) { // <N*
                buffer.append(c);
            } else { // <N\s
                tagName = buffer.toString();
                buffer.setLength(0);

                // "<!--" followed by whitespace enters comment mode, and its contents are skipped
                // until "-->".
                if (tagName.equals("!--")) { // starting html comment
                    state = ScanState.COMMENT;
                } else { // not a comment
                    state = ScanState.ATTRIBUTES;
                    selfClosing = false;
                }
            }
        } else if (state == ScanState.ATTRIBUTES) { // <N* xxx=yyy
            if (c == '\'') { // <NA xxx='*
                inSingleQuote = true;
            } else if (c == '"') { // <NA xxx="*
                inDoubleQuote = true;
            } else if (c == '/') { // <NA /*
                selfClosing = true;
            } else if (c == '>') { // <NA... />
                state = ScanState.NONE;

                if (tagName.equalsIgnoreCase("head")) {
                    // A self-closing "<head/>" has no body to inject into, so it is rejected.
                    return selfClosing ? REJECT : 1;
                } else if (tagName.startsWith("!") || tagName.startsWith("?") || tagName.equalsIgnoreCase("html")) {
                    // continue
                } else { // other tag before the head tag
                    return REJECT;
                }
            }

        } else if (state == ScanState.COMMENT) { // start of the comment
            if (c == '-') { // start of closing comment
                state = ScanState.COMMENT_CLOSING_1;
            }

        } else if (state == ScanState.COMMENT_CLOSING_1) { // first dash in comment close
            if (c == '-') { // second dash
                state = ScanState.COMMENT_CLOSING_2;
            } else { // false alarm
                state = ScanState.COMMENT;
            }

        } else if (state == ScanState.COMMENT_CLOSING_2) { // second dash in comment close
            if (c == '>') { // comment closed
                state = ScanState.NONE;
            } else if (c != '-') { // false alarm
                state = ScanState.COMMENT;
            }
        }

        return CONTINUE;
    }

    private boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    enum ScanState {
        NONE,
        OPENED,
        NAME,
        ATTRIBUTES,
        COMMENT_STARTED,
        COMMENT,
        COMMENT_CLOSING_1,
        COMMENT_CLOSING_2,
    }
}
