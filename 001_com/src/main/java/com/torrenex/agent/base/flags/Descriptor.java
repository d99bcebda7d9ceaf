/*
 * Pairs an int index, which has no setter, with a mutable name and hidden flag. writeTo puts it on
 * a DataOutput as the index followed by a length-capped modified UTF-8 name.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.util.AgentFlags;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.io.UTFDataFormatException;

/**
 * A descriptor names an object by an integer id.
 */
public final class Descriptor implements Serializable {
    /**
     * maxLength is static, so setMaxLength changes truncation for every descriptor and every
     * writeSafeUTF call.
     */
    public final static int DEFAULT_MAX_LENGTH = 8192;

    private static int maxLength = DEFAULT_MAX_LENGTH;

    /**
     * The two highest int values are reserved: CONSOLIDATED_ID is 2147483647 and JUMP_ID is
     * 2147483646.
     */
    public static final int CONSOLIDATED_ID = Integer.MAX_VALUE;

    public static final int JUMP_ID = CONSOLIDATED_ID - 1;

    public final static Descriptor CONSOLIDATED_ENTRY = new Descriptor(CONSOLIDATED_ID, "[Consolidated entries]");

    public static final Descriptor JUMP_ENTRY = new Descriptor(JUMP_ID, "[Jump]");
    /**
     * The name of the descriptor.
     */
    private String name;

    private int index;

    private boolean hidden;

    public Descriptor(final int stringId, final String name) {
        this.index = stringId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Equality and hash use only the index; two descriptors with the same index but different
     * names are equal.
     */
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Descriptor that = (Descriptor) o;

        if (index != that.index) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        return index;
    }

    public void writeTo(final DataOutput o) throws IOException {
        o.writeInt(index);
        writeSafeUTF(o, name);
    }

    /**
     * A null name is written as "<null>", and longer names are cut to maxLength chars. writeUTF
     * can still throw UTFDataFormatException when the encoded form exceeds 65535 bytes, since one
     * char may take three bytes. In that case the name goes through AgentFlags.makeUtfSafe.
     */
    public static void writeSafeUTF(final DataOutput o, String name) throws IOException {
        if (name == null) {
            name = "<null>";
        }
        try {
            if (name.length() > maxLength) {
                o.writeUTF(name.substring(0, maxLength));
            } else {
                o.writeUTF(name);
            }
        } catch (final UTFDataFormatException utfde) {
            o.writeUTF(AgentFlags.makeUtfSafe(name));
        }
    }

    public String toString() {
        return name;
    }

    public static int getMaxLength() {
        return maxLength;
    }

    public static void setMaxLength(int i) {
        if (i > 65535) {
            i = 65535;
        }
        maxLength = i;
    }
}
