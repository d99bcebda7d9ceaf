package com.welneria.framework.ui.search;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds a search text inside a text, with the case rule of the search options.
 */
public class StringMatcher {

    /**
     * True if the search text occurs in the text; a null search text matches nothing.
     */
    public static boolean matches(@NotNull char[] text, @Nullable char[] searchText, @NotNull SearchOptions options) {
        return searchText != null && indexOf(text, searchText, options.isCaseSensitive()) >= 0;
    }

    /**
     * Finds the first occurrence of the options' search text in the text and records it in the
     * match.
     */
    public static void highlight(@NotNull String text, @NotNull SearchOptions options, @NotNull Match match) {
        char[] searchText = options.getSearchText().toCharArray();
        int start = searchText.length == 0 ? -1 : indexOf(text.toCharArray(), searchText, options.isCaseSensitive());
        match.set(start, start < 0 ? -1 : start + searchText.length);
    }

    private static int indexOf(char[] text, char[] searchText, boolean caseSensitive) {
        outer:
        for (int i = 0; i + searchText.length <= text.length; i++) {
            for (int j = 0; j < searchText.length; j++) {
                char a = text[i + j];
                char b = searchText[j];
                if (a != b && (caseSensitive || Character.toLowerCase(a) != Character.toLowerCase(b))) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * The place of a match: start index and end index (exclusive), both -1 when nothing was found.
     */
    public static class Match {
        private int start = -1;
        private int end = -1;

        void set(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public boolean found() {
            return start >= 0;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }
}
