package com.torrenex.agent.base;

import com.torrenex.agent.base.util.ClassIdentifier;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

/**
 * Static entry points that forward recorded calls to the native agent.
 */
public final class CallAgent {
	/**
	 * Global flag which gates most of the recording calls below.
	 */
	static boolean enabled = false;

	/**
	 * This flag is only stored and returned here; the record methods below check enabled instead.
	 */
	static boolean callbacksEnabled = false;

	static native void a(int token, long threadId);

	static native void a(int token, short tag, boolean pushing, long threadId, boolean exception,
			short rawFrame);

	static native void a(int token, short tag, long threadId);

	static native void b(int token, long threadId);

	static native void c(int token, long threadId);

	static native void d(int token, long threadId);

	static native void a(int token, short tag, boolean pushing, long threadId, boolean exception);

	static native boolean a(boolean enabled, long threadId);

	private CallAgent() {
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		CallAgent.enabled = enabled;
	}

	public static boolean isCallbacksEnabled() {
		return callbacksEnabled;
	}

	public static void setCallbacksEnabled(boolean callbacksEnabled) {
		CallAgent.callbacksEnabled = callbacksEnabled;
	}

	/**
	 * The flag field in String. The field is found lazily, and if anything
	 * goes wrong, we set the 'unavailable' flag.
	 */
	private static Field callAgentField;

	/**
	 * Flag set to true if we encountered an error while trying to set the field
	 * in {@link #callAgentField}.
	 */
	private static boolean fieldUnavailable = false;

	/**
	 * Name of the flag field that is looked up in String.
	 */
	private static final String callAgentFieldName = "zendenoCallAgent";

	/**
	 * Writes the flag into the String field, if it is available, and into
	 * {@link ObjectTracker}.
	 */
	static void applyFlag(boolean b) {
		// After one failed lookup or write the String field is never tried again, but
		// ObjectTracker is still updated below.
		if (!fieldUnavailable) {
			try {
				/*
				 * Get the field object lazily
				 */
				if (callAgentField == null) {
					// The lookup runs as a privileged action, so the reflective access is not
					// refused by a security manager that allows the agent's own code.
					AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
						public Object run() throws NoSuchFieldException {
							callAgentField = String.class.getDeclaredField(callAgentFieldName);
							ReflectionUtil.setAccessible(callAgentField, true);
							return null;
						}
					});
				}
				/*
				 * Set the field to what we previously retrieved
				 */
				callAgentField.setBoolean(null, b);
			} catch (Exception e) {
				/*
				 * If we failed for some reason, record this fact and do not
				 * try again
				 */
				fieldUnavailable = true;
			}
		}
		// This line runs whether or not the String field could be written, so getNativeFlag always
		// reflects the last applied flag.
		ObjectTracker.tracking = b;
	}

	/**
	 * @return the flag last set via {@link #applyFlag(boolean)}.
	 */
	static boolean getNativeFlag() {
		return ObjectTracker.tracking;
	}

	/**
	 * Stores a value in the current {@link ThreadContext}; it is consumed by
	 * the next call that takes the pending value.
	 * 
	 * @param tag
	 *            the value to store
	 */
	public static void setPendingValue(short tag) {
		if (enabled) {
			ThreadContext.getCurrent().pendingShort = tag;
		}
	}

	/**
	 * Records an entry.
	 */
	public static void recordEntry(short tag, short argument, short pc) {
		if (enabled) {
			// The token packs the argument into the high 16 bits and the tag into the low 16 bits.
			// For example, tag 0x0005 with argument 0x0002 gives 0x00020005. The mask keeps a
			// negative tag from sign-extending over the argument bits.
			a((argument << 16) | (tag & 0xffff), pc, true, currentThreadId(), false);
		}
	}

	/**
	 * Records a regular exit.
	 */
	public static void recordExit(short tag, short argument, short pc) {
		if (enabled) {
			a((argument << 16) | (tag & 0xffff), pc, false, currentThreadId(), false);
		}
	}

	/**
	 * Records an exit by exception.
	 */
	public static void recordThrow(short tag, short argument, short pc) {
		if (enabled) {
			a((argument << 16) | (tag & 0xffff), pc, false, currentThreadId(), true);
		}
	}

	/**
	 * Like {@link #recordEntry(short, short, short)}, but also passes the
	 * pending value of the thread.
	 */
	public static void recordEntryWithFrame(short tag, short argument, short rawFrame) {
		if (enabled) {
			ThreadContext ctx = ThreadContext.getCurrent();
			// takePendingShort clears the stored value, so a value set by setPendingValue is
			// passed to exactly one of these calls.
			a((argument << 16) | (tag & 0xffff), rawFrame, true, ctx.threadId, false, ctx.takePendingShort());
		}
	}

	/**
	 * Like {@link #recordExit(short, short, short)}, but also passes the
	 * pending value of the thread.
	 */
	public static void recordExitWithFrame(short tag, short argument, short rawFrame) {
		if (enabled) {
			ThreadContext ctx = ThreadContext.getCurrent();
			a((argument << 16) | (tag & 0xffff), rawFrame, false, ctx.threadId, false, ctx.takePendingShort());
		}
	}

	/**
	 * Like {@link #recordThrow(short, short, short)}, but also passes the
	 * pending value of the thread.
	 */
	public static void recordExitWithSync(short tag, short argument, short rawFrame) {
		if (enabled) {
			ThreadContext ctx = ThreadContext.getCurrent();
			// Unlike the other two frame variants, this one reports the exit as exceptional.
			a((argument << 16) | (tag & 0xffff), rawFrame, false, ctx.threadId, true, ctx.takePendingShort());
		}
	}

	public static void recordValue(short tag, short argument, short pc) {
		if (enabled) {
			a((argument << 16) | (tag & 0xffff), pc, currentThreadId());
		}
	}

	public static void recordEnd(short tag, short argument) {
		if (enabled) {
			b((argument << 16) | (tag & 0xffff), currentThreadId());
		}
	}

	public static void recordStart(short tag, short argument) {
		if (enabled) {
			a((argument << 16) | (tag & 0xffff), currentThreadId());
		}
	}

	public static void recordMark(short tag, short argument) {
		if (enabled) {
			c((argument << 16) | (tag & 0xffff), currentThreadId());
		}
	}

	/* works regardless of the enabled flag */
	public static void recordAlways(short tag, short argument) {
		// This call is not gated by enabled, unlike the record methods above.
		d((argument << 16) | (tag & 0xffff), currentThreadId());
	}

	public static void enableProfiling() {
		LockTracker.setActive(true);
	}

	public static void disableProfiling() {
		LockTracker.setActive(false);
	}

	public static long classId(Class<?> clazz) {
		return ClassIdentifier.idOf(clazz);
	}

	/**
	 * On a thread the native side does not know, this returns the id of the empty context, which
	 * is 0.
	 */
	private static long currentThreadId() {
		return ThreadContext.getCurrent().threadId;
	}

	public static void recordEvent(int token) {
		d(token, currentThreadId());
	}

	public static boolean filterEvent(boolean b) {
		return a(b, currentThreadId());
	}
}
