/*
 * Counts warnings and errors logged on the current thread. Interceptions on five logging libraries
 * each pass one argument: a LogRecord for jdk and jboss logging, or a level object for log4j,
 * log4j2 and logback. onJavaLog or onOtherLog then reports it to the thread's context. A static
 * flag turns counting off for all instances.
 */
package com.torrenex.agent.instrumentation.metrics;

import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.util.InterceptionDefinition;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Interception that counts errors / warnings based on log events.
 */
public class LogProbe extends BaseInterceptor {

	/**
	 * Static, so it is shared by all instances; setEnabled(false) stops reporting but leaves the
	 * interceptions in place.
	 */
	private static boolean enabled = true;

	public static void setEnabled(boolean en) {
		LogProbe.enabled = en;
	}

	public LogProbe() {
		super(false);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		// Each definition names class, method and JVM descriptor, and setEnterParameterIndices
		// picks the argument passed on, such as index 2 for the Level in the logback signature.
		return new InterceptionMethod[] {
				// jdk logging
				new InterceptionDefinition("java/util/logging/Logger", "log", "(Ljava/util/logging/LogRecord;)V", 6144)
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("javaLog"),
				// jboss logging
				new InterceptionDefinition("org/jboss/logmanager/LoggerNode", "publish",
						"(Lorg/jboss/logmanager/ExtLogRecord;)V", 6144)
						.setEnterParameterIndices(new int[] { 0 }).setTargetMethodName("javaLog"),
				// log4j
				new InterceptionDefinition("org/apache/log4j/Category", "forcedLog",
						"(Ljava/lang/String;Lorg/apache/log4j/Priority;Ljava/lang/Object;Ljava/lang/Throwable;)V",
						6144)
						.setEnterParameterIndices(new int[] { 1 }).setTargetMethodName("otherLog"),
				// log4j2
				new InterceptionDefinition("org/apache/logging/log4j/core/Logger", "log",
						"(Lorg/apache/logging/log4j/Marker;Ljava/lang/String;Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V",
						6144)
						.setEnterParameterIndices(new int[] { 2 }).setTargetMethodName("otherLog"),
				// logback
				new InterceptionDefinition("ch/qos/logback/classic/Logger", "buildLoggingEventAndAppend",
						"(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Throwable;)V",
						6144)
						.setEnterParameterIndices(new int[] { 2 }).setTargetMethodName("otherLog")
		};
	}

	public void onJavaLog(Class clazz, Object thiz, LogRecord lr) {
		// Only Level.WARNING and Level.SEVERE count, compared by identity, so INFO, FINE and
		// custom levels are ignored.
		if (enabled && lr != null) {
			Level level = lr.getLevel();
			if (level == Level.WARNING) {
				CallTreeRegistry.getInstance().getThreadContext().reportWarningLogged();
			}
			else if (level == Level.SEVERE) {
				CallTreeRegistry.getInstance().getThreadContext().reportErrorLogged();
			}
		}
	}

	public void onOtherLog(Class clazz, Object thiz, Object level) {
		// The level is matched by its toString text: "WARN" counts a warning, "ERROR" or "FATAL"
		// an error, and anything else nothing.
		if (enabled && level != null) {
			String l = level.toString();
			if ("WARN".equals(l)) {
				CallTreeRegistry.getInstance().getThreadContext().reportWarningLogged();
			}
			else if ("ERROR".equals(l) || "FATAL".equals(l)) {
				CallTreeRegistry.getInstance().getThreadContext().reportErrorLogged();
			}
		}
	}
}
