package com.welneria.framework.ui.search;

import org.jetbrains.annotations.NotNull;

/**
 * The text to search for and whether case matters.
 */
public class SearchOptions {
    private final String searchText;
    private final boolean caseSensitive;

    public SearchOptions(@NotNull String searchText, boolean caseSensitive) {
        this.searchText = searchText;
        this.caseSensitive = caseSensitive;
    }

    @NotNull
    public String getSearchText() {
        return searchText;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
