/*
 * Readable metric used for children read from a stream, whose equality and hash cover only key
 * text and kind.
 */
package com.torrenex.agent.base.metrics;

public class LeafMetric extends ReadableMetric {

    public LeafMetric() {
    }

    protected LeafMetric(int kind, Object key) {
        super(kind, key);
    }

    @Override
    public void add(Metric snd) {
        super.add(snd);
    }

    @Override
    public boolean equals(Object obj) {
        // Only another LeafMetric can be equal, so a leaf never matches a plain Metric with the
        // same key and kind.
        if (!(obj instanceof LeafMetric)) {
            return false;
        }
        Metric snd = (Metric) obj;
        if (!sameDescriptor(snd)) {
            return false;
        }
        return getKind() == snd.getKind();
    }

    @Override
    public ReadableMetric copy() {
        // The copy has the same kind and key but zero times and count, as the two-argument
        // ReadableMetric constructor leaves them.
        return new LeafMetric(kind, getKeyObject());
    }

    @Override
    public int hashCode() {
        return 29 * (key == null || key.toString() == null ? 0 : key.toString().hashCode()) + getKind();
    }
}
