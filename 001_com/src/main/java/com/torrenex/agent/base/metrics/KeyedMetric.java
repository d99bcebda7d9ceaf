/*
 * Metric whose hash and equality rest on key text and kind only, so metrics for the same key and
 * kind collide in hash maps regardless of hitCount or time.
 */
package com.torrenex.agent.base.metrics;

/**
 * Metric whose equality covers only the key and the kind.
 */
public class KeyedMetric extends Metric {

    protected int kind;

    public KeyedMetric(Metric small) {
        // The key is shared, not copied.
        super(small.getKeyObject());
        // add sums the times and count and takes the timestamp; hitCount and time stay zero.
        add(small);
        this.kind = small.getKind();
        // After add, count is 1 plus the small metric's count, for example 1 + 3 = 4. This line
        // resets it to the small metric's count, 3.
        this.count = small.getCount();
    }

    @Override
    public int getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyedMetric)) {
            return false;
        }
        Metric snd = (Metric) obj;
        if (!sameDescriptor(snd)) {
            return false;
        }
        return getKind() == snd.getKind();
    }

    @Override
    public int hashCode() {
        return 29 * (key == null || key.toString() == null ? 0 : key.toString().hashCode()) + getKind();
    }
}
