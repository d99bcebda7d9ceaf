package com.welneria.framework.ui.search;

/**
 * Where a quick search starts: at the given node, or one step after or before it.
 */
public enum SearchMode {
    QUICKSEARCH,
    QUICKSEARCH_NEXT,
    QUICKSEARCH_PREVIOUS
}
