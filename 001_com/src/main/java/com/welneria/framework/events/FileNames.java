package com.welneria.framework.events;

/**
 * Builds parts of file names from arbitrary texts.
 */
public class FileNames {

    private FileNames() {
    }

    /**
     * Every character that is not a letter, digit, '-' or '_' becomes '_'.
     */
    public static String toFileNamePart(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' ? c : '_');
        }
        return sb.toString();
    }
}
