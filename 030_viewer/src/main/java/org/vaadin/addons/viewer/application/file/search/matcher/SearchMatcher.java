/*
 * Base of a linked chain of matchers, where each subclass decides a match from a compiled pattern,
 * a second pattern string and a search token id.
 */
package org.vaadin.addons.viewer.application.file.search.matcher;

import java.util.regex.Pattern;

public abstract class SearchMatcher {

    protected SearchMatcher next;

    public SearchMatcher() {
    }

    public abstract boolean match(Pattern pattern, String pattern2, String searchTokenId);

    public void setNextMatcher(SearchMatcher matcher) {
        // Walks to the tail through next and links there, so repeated calls add matchers in call
        // order.
        if (next != null) {
            next.setNextMatcher(matcher);
        } else {
            next = matcher;
        }
    }

}
