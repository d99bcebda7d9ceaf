/*
 * Lists the string match modes. Each has a display label returned by toString and an integer code
 * that writeFields emits and fromCode maps back.
 */
package com.torrenex.agent.base.payload;

public enum  PayloadMatchType{
    CONTAINS("contains", PayloadMatchTypeCodes.CONTAINS_CODE), STARTS_WITH("starts with", PayloadMatchTypeCodes.STARTS_WITH_CODE),
    ENDS_WITH("ends with", PayloadMatchTypeCodes.ENDS_WITH_CODE), EQUALS("equals", PayloadMatchTypeCodes.EQUALS_CODE),
    WILDCARD("wildcard", PayloadMatchTypeCodes.WILDCARD_CODE), REGEXP("regexp", PayloadMatchTypeCodes.REGEXP_CODE);

    private final String label;
    private final int code;
    /**
     * values() returns a fresh array on each call, so the constants are cached once here for
     * fromCode.
     */
    private static PayloadMatchType[] ALL_TYPES = PayloadMatchType.values();

    PayloadMatchType(final String label, final int code) {
        this.label = label;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }

    public static PayloadMatchType fromCode(int code){
        // Scans linearly. Any unlisted code, including 0 and 5, falls back to EQUALS rather than
        // failing.
        PayloadMatchType[] plm = ALL_TYPES;
        for (PayloadMatchType lm : plm) {
            if (lm.code == code) {
                return lm;
            }
        }
        return EQUALS;
    }

    private interface PayloadMatchTypeCodes {
        public static final int CONTAINS_CODE = 1;
        public static final int STARTS_WITH_CODE = 2;
        public static final int ENDS_WITH_CODE = 3;
        public static final int EQUALS_CODE = 4;
        public static final int WILDCARD_CODE = 6;
        public static final int REGEXP_CODE = 7;
    }

}
