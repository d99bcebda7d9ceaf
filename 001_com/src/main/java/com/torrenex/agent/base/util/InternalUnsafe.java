package com.torrenex.agent.base.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

/**
 * {@link UnsafeOps} over <code>jdk.internal.misc.Unsafe</code> (Java 9 to 11), reached by
 * reflection because the package is not exported. {@link UnsafeAccess} loads it by name after the
 * package has been opened to the agent.
 */
public class InternalUnsafe extends UnsafeOps {

	private final Object unsafe;
	private final Method putLong;
	private final Method defineClass;
	private final Method objectFieldOffset;
	private final Method getObject;

	public InternalUnsafe(Object unsafe) throws NoSuchMethodException {
		this(unsafe, "getObject");
	}

	/**
	 * @param getObjectName the name of the method that reads a reference field
	 */
	protected InternalUnsafe(Object unsafe, String getObjectName) throws NoSuchMethodException {
		this.unsafe = unsafe;
		Class<?> type = unsafe.getClass();
		putLong = type.getMethod("putLong", long.class, long.class);
		defineClass = type.getMethod("defineClass", String.class, byte[].class, int.class, int.class, ClassLoader.class,
				ProtectionDomain.class);
		objectFieldOffset = type.getMethod("objectFieldOffset", Field.class);
		getObject = type.getMethod(getObjectName, Object.class, long.class);
	}

	@Override
	public void putLong(long address, long x) {
		invoke(putLong, unsafe, address, x);
	}

	@Override
	public Class defineClass(String name, byte[] bytes, int off, int len, ClassLoader loader, ProtectionDomain domain) {
		return (Class) invoke(defineClass, unsafe, name, bytes, off, len, loader, domain);
	}

	@Override
	public long objectFieldOffset(Field f) {
		return (Long) invoke(objectFieldOffset, unsafe, f);
	}

	@Override
	public Object getObject(Object o, long offset) {
		return invoke(getObject, unsafe, o, offset);
	}
}
