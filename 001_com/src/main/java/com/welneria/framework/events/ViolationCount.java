package com.welneria.framework.events;

import java.io.Serializable;

/**
 * Number of threshold violations in a time range; merged by adding to {@link #count}.
 */
public class ViolationCount implements Serializable {

    public long count;

    public ViolationCount() {
    }

    public ViolationCount(long count) {
        this.count = count;
    }

    public long getCount() {
        return count;
    }
}
