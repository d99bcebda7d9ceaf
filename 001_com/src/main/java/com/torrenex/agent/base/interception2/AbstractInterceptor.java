/*
 * Wraps an interceptor object and, from the numeric id that each subclass supplies, derives the
 * name of a callee class. probeAll uses that name to place each wrapped interceptor into the
 * callee's static probe field. A static flag holds one interception on/off switch that every
 * instance shares.
 */
package com.torrenex.agent.base.interception2;

import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.Interceptor;
import com.torrenex.agent.base.interception.MetaDataAware;
import com.torrenex.agent.base.flags.BaseInterceptor;

import java.lang.reflect.Field;
import java.util.List;

public abstract class AbstractInterceptor implements InterceptionHandler {

	private static final String calleeSuffix = "Callee";

	protected final MetaDataAware interceptor;
	/**
	 * Static, so a single switch covers every interceptor in the class loader.
	 */
	private static boolean active;

	/**
	 * For each entry whose wrapped object is a BaseInterceptor, this loads the class named by
	 * calleeName(packageName) and assigns the object to its public static field probe. A failure
	 * on one entry is swallowed and the loop moves on to the next entry.
	 */
	public static void probeAll(List<AbstractInterceptor> intList, String packageName) {
		for (AbstractInterceptor i : intList) {
			if (i.getInterceptor() instanceof BaseInterceptor) {
				try {
					Class clazz = Class.forName(i.calleeName(packageName));
					Field field = clazz.getField("probe");
					field.set(null, i.getInterceptor());
				} catch (Throwable t) {
					// callee class or its probe field is not available
				}
			}
		}
	}

	public InterceptionMethod[] getInterceptionMethods() {
		return interceptor instanceof Interceptor ? 
				((Interceptor)interceptor).getInterceptionMethods() : null;
	}
	
	public abstract int getId();

	protected AbstractInterceptor(MetaDataAware interceptor) {
		this.interceptor = interceptor;
	}

	public MetaDataAware getInterceptor() {
		return interceptor;
	}

	protected String probeTag() {
		return "P" + formatInt(getId());
	}

	/**
	 * The package name is concatenated as given, so it must end with its separator. Example:
	 * "a.b." with id 7 gives "a.b.P7Callee", and id -3 gives "a.b.PM3Callee".
	 */
	public String calleeName(String packageName) {
		return packageName + probeTag() + calleeSuffix;
	}

	protected final String formatInt(int id) {
		// A negative id is written with an M prefix instead of a minus sign, so -12 becomes "M12".
		if (id < 0) {
			return "M" + -id;
		} else {
			return String.valueOf(id);
		}
	}

	public static boolean isInterceptionActive() {
		return active;
	}

	public static void setInterceptionActive(boolean active) {
		AbstractInterceptor.active = active;
	}
}
