/*
 * Identifier for a metric block made of a probe index, a timestamp and flags, with encoders to
 * short text forms. Only the probe index takes part in equals and hashCode. The C1 form holds
 * index, timestamp and flags, and the R1 form also holds the session token from AgentBootstrap.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.AgentBootstrap;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * An id for a single metric block.
 */
public class MetricId implements Serializable {
    private int probeIndex;
    private long timestamp;
    private int flags;

    public MetricId() {
    }

    public MetricId(final int probeIndex) {
        this.probeIndex = probeIndex;
    }

    /**
     * Copy constructor taking all three fields; other must not be null.
     */
    public MetricId(final MetricId other) {
        probeIndex = other.probeIndex;
        timestamp = other.timestamp;
        flags = other.flags;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long t) {
        timestamp = t;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Returns this so flag setting can be chained.
     */
    public MetricId setFlags(final int f) {
        flags = f;
        return this;
    }

    public int getProbeIndex() {
        return probeIndex;
    }

    public void setProbeIndexAndTimestamp(final int index, final long time) {
        probeIndex = index;
        timestamp = time;
    }

    @Override
    public String toString() {
        return encode(probeIndex, timestamp, flags);
    }

    public String toEncodedString() {
        return encodeRaw(probeIndex, AgentBootstrap.getSessionToken(), timestamp, flags);
    }

    /**
     * Creates a textual representation of an id.
     */
    public static @NotNull String encode(final int probeIndex, final long timestamp, final int flags) {
        // Index and timestamp are base 36 and flags are decimal: probeIndex 35, timestamp 36,
        // flags 2 give "C1:z:10:2"; negative values keep a minus sign.
        return "C1:" + Integer.toString(probeIndex, 36) + ":" + Long.toString(timestamp, 36) + ":" + flags;
    }

    public static @NotNull String encodeIndex(final int probeIndex) {
        return encodeRaw(probeIndex, AgentBootstrap.getSessionToken(), 0l, 0);
    }

    public static @NotNull String encodeIndexAndTime(final int probeIndex, final long timestamp) {
        return encodeRaw(probeIndex, AgentBootstrap.getSessionToken(), timestamp, 0);
    }

    /**
     * Same layout with the session id inserted after the index: index 1, session 36, timestamp 0,
     * flags 0 give "R1:1:10:0:0".
     */
    public static @NotNull String encodeRaw(final int probeIndex, final long sessionId, final long timestamp, final int flags) {
        return "R1:" +
                Integer.toString(probeIndex, 36) + ":" +
                Long.toString(sessionId, 36) + ":" +
                Long.toString(timestamp, 36) + ":" +
                flags;
    }

    /**
     * Same output as encodeRaw but accepts a long probe index.
     */
    public static @NotNull String format(final long probeIndex, final long sessionId, final long timestamp, final int flags) {
        return "R1:" +
                Long.toString(probeIndex, 36) + ":" +
                Long.toString(sessionId, 36) + ":" +
                Long.toString(timestamp, 36) + ":" +
                flags;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MetricId)) {
            return false;
        }
        final MetricId test = (MetricId) obj;
        if (probeIndex != test.probeIndex) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return probeIndex;
    }

    //----- private methods

    private static short swapBytes16(final short x) {
        // Swaps the two bytes, so 0x1234 becomes 0x3412; the 0xff mask drops sign bits from the
        // right shift of a negative value.
        return (short) ((x << 8) | ((x >> 8) & 0xff));
    }

    private static int swapBytes32(final int x) {
        // Swaps each half and then the halves, so 0x11223344 becomes 0x44332211; the 0xffff mask
        // stops the lower half's sign extension from overwriting the upper half.
        return (swapBytes16((short) x) << 16) | (swapBytes16((short) (x >> 16)) & 0xffff);
    }

    private static long swapBytes64(final long x) {
        // Same scheme for 64 bits, with the 0xffffffff mask clearing sign extension of the lower
        // word.
        return ((long) swapBytes32((int) x) << 32) | (swapBytes32((int) (x >> 32)) & 0xffffffffl);
    }
}
