/*
 * Pairs an integer code with a title and compares instances by both values.
 */
package com.torrenex.b.labels;

import java.util.Objects;

public class CodedTitle {
    private int code;
    private String title;

    public CodedTitle (int code, String title) {
        this.code = code;
        this.title = title;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals (Object obj) {
        if (this == obj)
            return true;
        // instanceof lets a subclass such as LabelEntry equal a plain CodedTitle with the same
        // code and title; fields added by the subclass are not compared.
        if (!(obj instanceof CodedTitle))
            return false;

        final CodedTitle other = (CodedTitle) obj;
        if (code != other.code)
            return false;
        if (!Objects.equals(title, other.title))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; a null title contributes 0.
        return 31 * code + (title != null ? title.hashCode() : 0);
    }
}
