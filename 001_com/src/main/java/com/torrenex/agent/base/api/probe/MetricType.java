package com.torrenex.agent.base.api.probe;

/**
 * Metric type passed to method tracking.
 *
 * @see ProbeControl#addProbe(String, String[], ControlSource, MetricType)
 */
public enum MetricType {

    /**
     * toString returns the display label, such as "Times", rather than the constant name.
     */
    TIMES("Times"),

    COUNT("Counts"),

    THROUGHPUT("Throughput");

    private String label;

    private MetricType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

}
