/*
 * Describes a probe through five getters and resolve, which maps a class name to a string.
 */
package com.torrenex.agent.base.api.probe;

public interface ProbeDescriptor {

    String getName();

    String getDescription();

    String getCategory();

    String getGroup();

    String resolve(String className);

    Object getTarget();

}
