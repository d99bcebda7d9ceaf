package com.welneria.framework.events;

/**
 * Formats names and texts for display in HTML labels: the text is escaped, optionally with line
 * breaks kept as {@code <br>} and spaces kept as non-breaking spaces. A null text gives "".
 */
public class NameFormatter {

    private NameFormatter() {
    }

    public static String format(String text) {
        return format(text, false, false);
    }

    public static String format(String text, boolean lineBreaks) {
        return format(text, lineBreaks, false);
    }

    public static String format(String text, boolean lineBreaks, boolean nonBreakingSpaces) {
        StringBuilder sb = new StringBuilder();
        appendEscaped(sb, text, lineBreaks, nonBreakingSpaces);
        return sb.toString();
    }

    public static String escapeHtml(String text) {
        return format(text);
    }

    public static String formatName(String name, boolean lineBreaks) {
        return format(name, lineBreaks);
    }

    public static String formatName(String name, boolean lineBreaks, boolean nonBreakingSpaces) {
        return format(name, lineBreaks, nonBreakingSpaces);
    }

    public static String formatValue(String value, boolean lineBreaks) {
        return format(value, lineBreaks);
    }

    public static String formatPath(String path) {
        return format(path);
    }

    public static void append(StringBuilder sb, String text) {
        appendEscaped(sb, text, false, false);
    }

    public static void append(StringBuilder sb, String text, boolean lineBreaks, boolean nonBreakingSpaces) {
        appendEscaped(sb, text, lineBreaks, nonBreakingSpaces);
    }

    public static void appendName(StringBuilder sb, String name) {
        appendEscaped(sb, name, false, false);
    }

    public static void appendName(StringBuilder sb, String name, boolean lineBreaks, boolean nonBreakingSpaces) {
        appendEscaped(sb, name, lineBreaks, nonBreakingSpaces);
    }

    public static void appendText(StringBuilder sb, String text) {
        appendEscaped(sb, text, false, false);
    }

    public static void appendEscaped(StringBuilder sb, String text) {
        appendEscaped(sb, text, false, false);
    }

    public static void appendEscaped(StringBuilder sb, String text, boolean lineBreaks, boolean nonBreakingSpaces) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '\n':
                    sb.append(lineBreaks ? "<br>" : "\n");
                    break;
                case ' ':
                    sb.append(nonBreakingSpaces ? "&nbsp;" : " ");
                    break;
                default:
                    sb.append(c);
            }
        }
    }
}
