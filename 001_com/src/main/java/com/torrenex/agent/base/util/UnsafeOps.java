package com.torrenex.agent.base.util;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

/**
 * The operations of an Unsafe implementation that {@link UnsafeAccess} uses.
 */
public abstract class UnsafeOps {

	public abstract void putLong(long address, long x);

	public abstract Class defineClass(String name, byte[] bytes, int off, int len, ClassLoader loader, ProtectionDomain domain);

	public abstract long objectFieldOffset(Field f);

	public abstract Object getObject(Object o, long offset);
}
