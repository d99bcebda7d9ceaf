package com.torrenex.agent.base.util;

/**
 * The loader context a probe definition needs in the loader of the class it instruments: each
 * constant stands for one callee.context.*LoaderContextImpl, whose INSTANCE the native side
 * defines there. The level tells the native side which one; 0 is left for definitions without a
 * loader context.
 */
public final class ClassDefiner {
	public static final ClassDefiner APACHE_5_HTTP = new ClassDefiner(1);
	public static final ClassDefiner WS = new ClassDefiner(2);
	public static final ClassDefiner JAKARTA_WS = new ClassDefiner(3);
	public static final ClassDefiner NETTY_HTTP1 = new ClassDefiner(4);
	public static final ClassDefiner NETTY_HTTP2 = new ClassDefiner(5);
	public static final ClassDefiner SERVLET = new ClassDefiner(6);
	public static final ClassDefiner JAKARTA_SERVLET = new ClassDefiner(7);
	public static final ClassDefiner JMS = new ClassDefiner(8);
	public static final ClassDefiner JAKARTA_JMS = new ClassDefiner(9);
	public static final ClassDefiner VERTX = new ClassDefiner(10);
	public static final ClassDefiner MONGO_3_ASYNC = new ClassDefiner(11);
	public static final ClassDefiner MONGO_4_ASYNC = new ClassDefiner(12);
	public static final ClassDefiner COROUTINES = new ClassDefiner(13);
	public static final ClassDefiner MONGO_SYNC = new ClassDefiner(14);

	private final int level;

	private ClassDefiner(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Every class may receive the context, as with ProbeContext.isEnabledFor.
	 */
	public boolean isEnabledFor(String className) {
		return true;
	}
}
