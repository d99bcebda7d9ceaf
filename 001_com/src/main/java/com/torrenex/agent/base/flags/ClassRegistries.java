/*
 * Singleton registry that forwards each recorded class, with its runtime name and type code, to
 * AgentBootstrap.registerClass.
 */
package com.torrenex.agent.base.flags;

import com.torrenex.agent.base.AgentBootstrap;

public class ClassRegistries extends ClassRegistry {
    private static ClassRegistries INSTANCE = new ClassRegistries();

    public static ClassRegistry getInstance() {
        return INSTANCE;
    }

    private ClassRegistries() {
    }

    /**
     * This form passes className on as an extra name next to clazz.getName().
     */
    @Override
    public void recordClass(final Class clazz, final String className, final int ret) {
        AgentBootstrap.registerClass(clazz, clazz.getName(), className, ret);
    }

    @Override
    public void recordClass(final Class clazz, final int ret) {
        AgentBootstrap.registerClass(clazz, clazz.getName(), ret);
    }
}
