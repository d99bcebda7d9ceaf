/*
 * Declares one contract: implementers report an integer through count().
 */
package com.torrenex.agent.base.annotations;

public interface Countable {

    int count();
}
