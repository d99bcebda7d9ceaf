/*
 * Read-only view of a payload: its name, enum category and value.
 */
package com.torrenex.agent.base.annotations;

public interface TimingPayload {

    String getName();

    Enum<?> getCategory();

    Object getValue();
}
