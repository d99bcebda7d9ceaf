package com.torrenex.agent.base;

import org.jetbrains.annotations.Nls;

/**
 * Returns the label for an enum value.
 *
 */
public interface EnumLabelProvider<E extends Enum<E>> {
    /**
     * The label may be localized.
     */
    @Nls
    public String getLabel(E value);
}
