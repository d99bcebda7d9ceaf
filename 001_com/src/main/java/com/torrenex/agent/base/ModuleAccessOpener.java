/*
 * Registers the declaring class of a field, method or constructor, together with its package name,
 * with InstrumentRegistry before delegating the access change; noOpRegister unregisters a class.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.InstrumentRegistry;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;

public class ModuleAccessOpener extends AsyncSupport {
	@Override
	public void makeAccessible(AccessibleObject obj, boolean checkedAccess) {
		if (obj instanceof Member) {
			Class<?> declaringClass = ((Member) obj).getDeclaringClass();
			InstrumentRegistry.register(declaringClass, declaringClass.getPackage().getName());
		}
		// Registration happens first, so it is already in place when the superclass changes
		// access.
		super.makeAccessible(obj, checkedAccess);
	}

	@Override
	public void noOpRegister(Class<?> clazz, String className) {
		InstrumentRegistry.unregister(clazz, className);
	}
}
