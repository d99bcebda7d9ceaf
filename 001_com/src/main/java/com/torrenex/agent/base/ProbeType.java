package com.torrenex.agent.base;

/**
 * The builtin probes by the class names they are registered under ("builtin." plus the probe's
 * name); ALL_CUSTOM stands for all custom probes at once.
 */
public enum ProbeType {
	ALL_CUSTOM("builtin.AllCustom"),
	JDBC("builtin.JdbcProbe"),
	PERSISTENCE("builtin.PersistenceProbe"),
	MONGO_DB("builtin.MongoDbProbe"),
	CASSANDRA("builtin.CassandraProbe"),
	HBASE("builtin.HbaseProbe"),
	HTTP_CLIENT("builtin.HttpClientProbe"),
	HTTP_SERVER("builtin.HttpServerProbe"),
	SERVLET("builtin.ServletProbe"),
	WEB_SERVICE("builtin.WsProbe"),
	RMI("builtin.RmiProbe"),
	JMS("builtin.JmsProbe"),
	JNDI("builtin.JndiProbe"),
	FILE("builtin.FileProbe"),
	SOCKET("builtin.SocketProbe"),
	PROCESS("builtin.ProcessProbe"),
	EXCEPTION("builtin.ExceptionProbe"),
	CLASS_LOADER("builtin.ClassLoaderProbe"),
	EMBEDDED("builtin.EmbeddedProbe"),
	POJO("builtin.PojoProbe"),
	TRACKING("builtin.TrackingInterceptor");

	private final String probeClassName;

	ProbeType(String probeClassName) {
		this.probeClassName = probeClassName;
	}

	public String getProbeClassName() {
		return probeClassName;
	}

	/**
	 * Null when no builtin probe has this class name.
	 */
	public static ProbeType fromProbeClassName(String probeClassName) {
		for (ProbeType type : values()) {
			if (type.probeClassName.equals(probeClassName)) {
				return type;
			}
		}
		return null;
	}
}
