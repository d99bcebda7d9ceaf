package com.welneria.framework.text;

import java.util.List;

/**
 * Joins words into an English enumeration: "a", "a or b", "a, b or c".
 */
public class TextJoiner {

    public enum Conjunction {
        OR("or");

        private final String word;

        Conjunction(String word) {
            this.word = word;
        }
    }

    private TextJoiner() {
    }

    public static void join(List<?> items, Conjunction conjunction, StringBuilder sb) {
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(i == items.size() - 1 ? " " + conjunction.word + " " : ", ");
            }
            sb.append(items.get(i));
        }
    }
}
