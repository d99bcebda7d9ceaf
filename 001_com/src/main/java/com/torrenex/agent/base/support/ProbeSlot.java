/*
 * Holds one metric plus a count; take hands the metric out once, clearing it, and leaves count
 * untouched.
 */
package com.torrenex.agent.base.support;

import com.torrenex.agent.base.metrics.Metric;

public class ProbeSlot {
    public Metric probe;
    public int count;

    public Metric take() {
        Metric r = probe;
        probe = null;
        return r;
    }
}
