/*
 * Callback a filter bar invokes whenever its filter should be reapplied.
 */
package com.torrenex.web.common.filterbar;

public interface FilterApplier {
    void applyFilter();
}
