/*
 * Stores boolean flags as one byte each, 1 for true and 0 for false, appended in order.
 */
package com.torrenex.callsite;

import com.torrenex.agent.base.util.collections.primitive.ByteList;

class BitField extends ByteList {

    private static final byte TRUE_BYTE = 1;
    private static final byte FALSE_BYTE = 0;

    public void setFlag(boolean flag) {
        add(flag ? TRUE_BYTE : FALSE_BYTE);
    }

    /**
     * Reads the newest flag; on an empty list this asks for index -1, so check isNotEmpty first.
     */
    public boolean isLastBitSet() {
        return get(size() - 1) == TRUE_BYTE;
    }

    public boolean isLastFlagSet() {
        return get(size() - 1) == TRUE_BYTE;
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

}
