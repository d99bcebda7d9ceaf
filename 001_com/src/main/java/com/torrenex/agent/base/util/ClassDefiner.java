package com.torrenex.agent.base.util;

/**
 * The loader context a probe definition needs in the loader of the class it instruments: each
 * constant stands for one callee.context.*LoaderContextImpl, whose INSTANCE the native side
 * defines there. The level tells the native side which one; 0 is left for definitions without a
 * loader context.
 */
public final class ClassDefiner {
	public static final ClassDefiner APACHE_5_HTTP = new ClassDefiner(1, "Apache5HttpLoaderContextImpl");
	public static final ClassDefiner WS = new ClassDefiner(2, "WsLoaderContextImpl");
	public static final ClassDefiner JAKARTA_WS = new ClassDefiner(3, "JakartaWsLoaderContextImpl");
	public static final ClassDefiner NETTY_HTTP1 = new ClassDefiner(4, "NettyHttp1LoaderContextImpl");
	public static final ClassDefiner NETTY_HTTP2 = new ClassDefiner(5, "NettyHttp2LoaderContextImpl");
	public static final ClassDefiner SERVLET = new ClassDefiner(6, "ServletLoaderContextImpl");
	public static final ClassDefiner JAKARTA_SERVLET = new ClassDefiner(7, "JakartaServletLoaderContextImpl");
	public static final ClassDefiner JMS = new ClassDefiner(8, "JmsLoaderContextImpl");
	public static final ClassDefiner JAKARTA_JMS = new ClassDefiner(9, "JakartaJmsLoaderContextImpl");
	public static final ClassDefiner VERTX = new ClassDefiner(10, "VertxLoaderContextImpl");
	public static final ClassDefiner MONGO_3_ASYNC = new ClassDefiner(11, "Mongo3AsyncLoaderContextImpl");
	public static final ClassDefiner MONGO_4_ASYNC = new ClassDefiner(12, "Mongo4AsyncLoaderContextImpl");
	public static final ClassDefiner COROUTINES = new ClassDefiner(13, "CoroutineLoaderContextImpl");
	public static final ClassDefiner MONGO_SYNC = new ClassDefiner(14, "MongoSyncLoaderContextImpl");

	private final int level;
	private final String contextName;

	private ClassDefiner(int level, String contextName) {
		this.level = level;
		this.contextName = contextName;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * The simple name of the context class in callee.context.
	 */
	public String getContextName() {
		return contextName;
	}

	/**
	 * Every class may receive the context, as with ProbeContext.isEnabledFor.
	 */
	public boolean isEnabledFor(String className) {
		return true;
	}
}
