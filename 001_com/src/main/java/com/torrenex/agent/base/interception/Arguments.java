/*
 * Holds arguments, reports their count and yields an Arguments for a replacement array.
 */
package com.torrenex.agent.base.interception;

public interface Arguments {

    Arguments withArguments(Object[] arguments);

    int size();
}
