package com.welneria.framework.events;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number formatting for display.
 */
public class NumberUtil {

    private NumberUtil() {
    }

    /**
     * At most {@code decimals} fraction digits, trailing zeros dropped: 12.3456 with 2 gives "12.35".
     */
    public static String formatDecimal(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
