/*
 * Tracks JDBC connections opened while the agent context is active and reports those still open
 * after a time cutoff, along with those whose entries the weak-keyed map has since dropped.
 * Connect, getConnection and pooled-connection probes reach recordTracked, which opens a named
 * span per connection and stores it as ConnectionData in trackedConnections. Close probes reach
 * removeTracked, which ends the span and drops the entry. writeSpecialData later turns aged
 * entries and the collectedEntries list into rows that UnclosedSpecialHandler reads back. Setter
 * probes on prepared statements also store parameter text per statement, which onBatchStep appends
 * to event descriptors. Execution counts and one metric are summed for fillTelemetryData.
 */
package com.torrenex.agent.base.cassandra;

import com.torrenex.agent.base.interception.Arguments;
import com.torrenex.agent.base.interception.InterceptionMethod;
import com.torrenex.agent.base.interception.MetaData;
import com.torrenex.agent.base.event.ProbeEvent;
import com.torrenex.agent.base.interception.ValueKind;
import com.torrenex.agent.base.flags.BaseConfig;
import com.torrenex.agent.base.flags.Descriptor;
import com.torrenex.agent.base.flags.ObjectResolver;
import com.torrenex.agent.base.flags.OpenEventCreatorProvider;
import com.torrenex.agent.base.calltree.ControlObject;
import com.torrenex.agent.base.calltree.NodeHeader;
import com.torrenex.agent.base.calltree.NodeView;
import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.calltree.StateDefinition;
import com.torrenex.agent.base.hook.jpa.query.StatementRecorder;
import com.torrenex.agent.base.event.DurationEvent;
import com.torrenex.agent.base.event.BaseProbeEvent;
import com.torrenex.agent.base.interception2.ProbeLogger;
import com.torrenex.agent.base.interception2.DataRecorder;
import com.torrenex.agent.base.support.InstrumentationState;
import com.torrenex.agent.base.stream.ExtendedDataInput;
import com.torrenex.agent.base.util.InterceptionDefinition;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.Dictionary;
import com.torrenex.agent.base.util.collections.primitive.MapBuilder;
import com.torrenex.agent.base.util.collections.primitive.ObjectCache;
import com.torrenex.agent.base.util.reflect.ReflectionUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared state is trackedConnections, collectedEntries and the two counters, all touched from
 * probe threads; per-call state (extraState, pendingRef, pendingAlt, active) lives in the thread's
 * StatementState from getThreadState.
 */
public class UnclosedConnectionTracker extends StatementInterceptor implements OpenEventCreatorProvider {
	/**
	 * Age threshold in the same units as now minus an event start time in writeSpecialData. A
	 * connection is reported only once it has been open at least this long. It can be overridden
	 * through the zendeno.jdbcUnclosedCutoff system property.
	 */
	public static final long unclosedCutoff = Long.getLong("zendeno.jdbcUnclosedCutoff", 10000000);
	public static final int defaultKind = 0;

	/**
	 * Row type written for a connection still held in trackedConnections once it passes the
	 * cutoff.
	 */
	private static final int UNCLOSED_EVENT_TYPE = 10;
	/**
	 * Row type written for entries queued in collectedEntries by the removal listener.
	 */
	private static final int UNCLOSED_COLLECTED_EVENT_TYPE = 11;

	/**
	 * Orders tag-map keys: Integers numerically, Strings lexically, and any String before any
	 * Integer. Example: keys 10, 2 and "a" sort as "a", 2, 10, so parameter index 10 follows 2
	 * rather than preceding it as text would.
	 */
	private static final Comparator<Object> objectComparator = new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			if (o1 instanceof Integer && o2 instanceof Integer) {
				return ((Integer) o1).compareTo((Integer) o2);
			}
			if (o1 instanceof String && o2 instanceof String) {
				return ((String) o1).compareTo((String) o2);
			}
			if (o1 instanceof Integer && o2 instanceof String) {
				return 1;
			}
			return -1;
		}
	};

	/**
	 * Filled only by the removal listener, cleared only in setRecording, and read by
	 * writeSpecialData; every access synchronizes on the list itself.
	 */
	private final List<ConnectionData> collectedEntries = new ArrayList<ConnectionData>();

	// entries dropped from the map are written later as "Unclosed collected"
	private final ObjectCache<Object, ConnectionData> trackedConnections = (ObjectCache) new MapBuilder()
			.initialCapacity(16).weakKeys()
			.setRemovalListener(new MapBuilder.RemovalListener<Object, ConnectionData>() {
				// Receives the ConnectionData of each entry leaving the map, whatever the cause of
				// its removal.
				public void onRemoval(MapBuilder.RemovalEntry<Object, ConnectionData> entry) {
					ConnectionData value = entry.getValue();
					// The same listener also fires for explicit remove calls, such as a close or
					// an open event being consumed. removeTracked clears specialRecorded first,
					// so a closed connection is not queued as collected.
					if (specialRecording && value.specialRecorded) {
						// Locking on the list matches setRecording and writeSpecialData, so an add
						// never interleaves with a clear or an iteration.
						synchronized (collectedEntries) {
							collectedEntries.add(value);
						}
					}
				}
			}, true).build();

	/**
	 * Gates parameter capture in isRecordable and the appending of tags to descriptors in
	 * onBatchStep; set only by setConfiguration.
	 */
	private boolean trackUnclosed;
	/**
	 * Inverse of the config's record-at-open flag; supportsSqlParsing returns it, and when it is
	 * false onBatchStep may use raw SQL text as the descriptor.
	 */
	private boolean recordOnlyOnClose = true;
	/**
	 * Despite its name, this only decides, together with recordOnlyOnClose being false, whether
	 * onBatchStep writes SQL text into descriptors.
	 */
	private boolean recordClassNames = true;
	/**
	 * Sum of call counts since the last drain; handleExecution adds to it, fillTelemetryData reads
	 * and zeroes it, and setRecording zeroes it when recording stops.
	 */
	private final AtomicLong totalCount = new AtomicLong();
	/**
	 * Sum of the calls' kind-4 metric over the same period as totalCount, used for the average in
	 * fillTelemetryData.
	 */
	private final AtomicLong totalAmount = new AtomicLong();

	public UnclosedConnectionTracker(StatementRecorder recorder) {
		super(recorder);
	}

	public UnclosedConnectionTracker() {
	}

	@Override
	public MetaData getMetaData() {
		// The added state definition has two names and one interned class-name entry;
		// writeSpecialData takes the descriptor's first child as this definition and writes
		// exactly one value, the class name, per row, so the entry list and the row layout must
		// change together.
		ProbeDescriptor metaData = (ProbeDescriptor) super.getMetaData();
		metaData.addMeta(new StateDefinition()
				.setNames(new String[]{"Unclosed", "Unclosed collected"})
				.setIndexes(new int[]{0xFF8000, 0xC400FF})
				.addEntry("Class name", ValueKind.INTERNED_STRING, true));
		return metaData;
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		// Superclass definitions come first and the JDBC ones are appended after them. Example:
		// with 3 inherited and N built here, the result has 3 + N slots, and the JDBC entries
		// start at index 3.
		InterceptionMethod[] interceptionMethods = super.getInterceptionMethods();
		InterceptionMethod[] jdbcMethods = buildJdbcMethods();
		InterceptionMethod[] allMethods = new InterceptionMethod[interceptionMethods.length + jdbcMethods.length];
		System.arraycopy(interceptionMethods, 0, allMethods, 0, interceptionMethods.length);
		System.arraycopy(jdbcMethods, 0, allMethods, interceptionMethods.length, jdbcMethods.length);
		return allMethods;
	}

	/**
	 * Each definition names a class in slash or dotted form, a method with its descriptor (null
	 * for some), a flag value, and the target method name of the probe to call. The groups are
	 * connection close methods, driver connect and data-source getConnection methods,
	 * pooled-connection get and close methods, and statement setters. The setters pass parameter
	 * indices 0 and 1, the index and the value; the setNull ones pass only the index.
	 */
	private InterceptionMethod[] buildJdbcMethods() {
		int setterFlags = 14400;
		int[] setterArgs = {0, 1};
		int closeFlags = 14400;
		int connectFlags = 13376;
		// Built before the array because it is listed on its own and is also attached as an enter
		// interceptor of the three-argument connect definition of the same driver class.
		InterceptionDefinition oracleSslConnect = new InterceptionDefinition("oracle.jdbc.driver.OracleDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;Lorg/ietf/jgss/GSSCredential;Ljavax/net/ssl/SSLContext;)Ljava/sql/Connection;", 5120)
				.setTargetMethodName("connect");
		// Many value setters share the setObject target and every stream or reader setter shares
		// setStream, so adding a setter overload only needs a new definition pointing at one of
		// these shared targets.
		return new InterceptionMethod[]{new InterceptionDefinition("java/sql/Connection", "close", "()V", closeFlags)
				.setTargetMethodName("close"), new InterceptionDefinition("weblogic.jdbc.wrapper.PoolConnection", "close", "()V", closeFlags)
				.setTargetMethodName("close"), new InterceptionDefinition("com.ibm.ws.rsadapter.jdbc.WSJdbcObject", "close", "()V", closeFlags)
				.setTargetMethodName("close"), new InterceptionDefinition("java/sql/Driver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", connectFlags)
				.setTargetMethodName("connect"), new InterceptionDefinition("javax/sql/DataSource", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", connectFlags)
				.setTargetMethodName("getConnection"), new InterceptionDefinition("javax/sql/DataSource", "getConnection", "()Ljava/sql/Connection;", connectFlags)
				.setTargetMethodName("getConnection"), new InterceptionDefinition("org.apache.tomcat.jdbc.pool.DataSourceProxy", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", 13312)
				.setTargetMethodName("getConnection"), new InterceptionDefinition("org.apache.tomcat.jdbc.pool.DataSourceProxy", "getConnection", "()Ljava/sql/Connection;", 13312)
				.setTargetMethodName("getConnection"), new InterceptionDefinition("com.jolbox.bonecp.BoneCP", "getConnection", "()Ljava/sql/Connection;", 13312)
				.setTargetMethodName("getConnection"), new InterceptionDefinition("org.h2.jdbcx.JdbcDataSource", "getXAConnection", "()Ljavax/sql/XAConnection;", 8192)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("org.h2.jdbcx.JdbcDataSource", "getJdbcConnection", "(Ljava/lang/String;Ljava/lang/String;)Lorg/h2/jdbc/JdbcConnection;", 13312)
				.setTargetMethodName("connect"), new InterceptionDefinition("org.h2.jdbcx.JdbcDataSource", "getJdbcConnection", "(Ljava/lang/String;[C)Lorg/h2/jdbc/JdbcConnection;", 13312)
				.setTargetMethodName("connect"), new InterceptionDefinition("org.h2.jdbcx.JdbcXAConnection", "getConnection", "()Ljava/sql/Connection;", 8192)
				.setTargetMethodName("getFromPooledConnection"), new InterceptionDefinition("org.h2.jdbcx.JdbcXAConnection", "close", "()V", 14336)
				.setTargetMethodName("closePooled"), new InterceptionDefinition("org.apache.derby.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;I)Ljava/sql/Connection;", 13312)
				.setTargetMethodName("connect"), new InterceptionDefinition("org.apache.derby.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", 13312)
				.setTargetMethodName("connect"), new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection", "openRealConnection", "()V", 24576)
				.setTargetMethodName("initPooledConnection"), new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192)
				.setTargetMethodName("getFromPooledConnection"), new InterceptionDefinition("org.apache.derby.jdbc.EmbedXAConnection", "getConnection", "()Ljava/sql/Connection;", 8192)
				.setTargetMethodName("getFromPooledConnection"), new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection", "close", "()V", 14336)
				.setTargetMethodName("closePooled"), new InterceptionDefinition("org.apache.derby.jdbc.EmbedXAConnection", "close", "()V", 14336)
				.setTargetMethodName("closePooled"), new InterceptionDefinition("org.apache.derby.iapi.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;I)Ljava/sql/Connection;", 13312)
				.setTargetMethodName("connect"), new InterceptionDefinition("org.apache.derby.iapi.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", 13312)
				.setTargetMethodName("connect"), new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedPooledConnection", "openRealConnection", "()V", 24576)
				.setTargetMethodName("initPooledConnection"), new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192)
				.setTargetMethodName("getFromPooledConnection"), new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedXAConnection", "getConnection", "()Ljava/sql/Connection;", 8192)
				.setTargetMethodName("getFromPooledConnection"), new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedPooledConnection", "close", "()V", 14336)
				.setTargetMethodName("closePooled"), new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedXAConnection", "close", "()V", 14336)
				.setTargetMethodName("closePooled"), new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newNetConnection", null, 144384)
				.setTargetMethodName("connect"), new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newClientPooledConnection", null, 139264)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newClientXAConnection", null, 139264)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newNetConnection", null, 144384)
				.setTargetMethodName("connect"), new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newClientPooledConnection", null, 139264)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newClientXAConnection", null, 139264)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("org.apache.derby.client.ClientPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192)
				.setTargetMethodName("getFromPooledConnection"), new InterceptionDefinition("org.apache.derby.client.ClientPooledConnection", "close", "()V", 14336)
				.setTargetMethodName("closePooled"), new InterceptionDefinition("org.apache.derby.client.am.ClientConnection", "closeResources", "()V", closeFlags)
				.setTargetMethodName("close"), new InterceptionDefinition("org.apache.derby.client.am.Connection", "closeResources", "()V", closeFlags)
				.setTargetMethodName("close"), new InterceptionDefinition("org.hsqldb.jdbc.JDBCDriver", "getConnection", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", 5120)
				.setTargetMethodName("connect"), new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledDataSource", "getPooledConnection", "()Ljavax/sql/PooledConnection;", 8192)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledDataSource", "getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;", 8192)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192)
				.setTargetMethodName("getFromPooledConnection"), new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledConnection", "close", "()V", 14336)
				.setTargetMethodName("closePooled"), new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXADataSource", "getXAConnection", "()Ljavax/sql/XAConnection;", 8192)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXAConnection", "getConnection", "()Ljava/sql/Connection;", 8192)
				.setTargetMethodName("getFromPooledConnection"), new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXAConnection", "close", "()V", 14336)
				.setTargetMethodName("closePooled"), new InterceptionDefinition("org.postgresql.ds.jdbc23.AbstractJdbc23PoolingDataSource", "getConnection", "()Ljava/sql/Connection;", 13312)
				.setTargetMethodName("getConnection"), oracleSslConnect, new InterceptionDefinition("oracle.jdbc.driver.OracleDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;Lorg/ietf/jgss/GSSCredential;)Ljava/sql/Connection;", 5120)
				.setEnterInterceptors(new InterceptionMethod[]{oracleSslConnect}).setTargetMethodName("connect"), new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;", 8192)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "()Ljavax/sql/PooledConnection;", 8192)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;", 8192)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "(Loracle/jdbc/pool/OracleConnectionBuilderImpl;)Loracle/jdbc/pool/OraclePooledConnection;", 8192)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("oracle.jdbc.xa.client.OracleXADataSource", "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;", 8192)
				.setTargetMethodName("getPooledConnection"), new InterceptionDefinition("oracle.jdbc.pool.OraclePooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192)
				.setTargetMethodName("getFromPooledConnection"), new InterceptionDefinition("oracle.jdbc.pool.OraclePooledConnection", "close", "()V", 14336)
				.setTargetMethodName("closePooled"), new InterceptionDefinition("com.ibm.db2.jcc.DB2ConnectionPoolDataSource", "getPooledConnectionX", null, 144384)
				.setTargetMethodName("db2GetPooled"), new InterceptionDefinition("com.ibm.db2.jcc.DB2XADataSource", "getXAConnection", null, 144384)
				.setTargetMethodName("db2GetXa"), new InterceptionDefinition("com.ibm.db2.jcc.DB2XADataSource", "getDB2XAConnection", null, 144384)
				.setTargetMethodName("db2GetXa"), new InterceptionDefinition("com.ibm.db2.jcc.DB2XADataSource", "getDB2TrustedXAConnection", null, 144384)
				.setTargetMethodName("db2GetTrustedXa"), new InterceptionDefinition("com.ibm.db2.jcc.am.Connection", "closeResources", "()V", 6144)
				.setTargetMethodName("close"), new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerDataSource", "getConnectionInternal", "(Ljava/lang/String;Ljava/lang/String;Lcom/microsoft/sqlserver/jdbc/SQLServerPooledConnection;)Lcom/microsoft/sqlserver/jdbc/SQLServerConnection;", 8192)
				.setTargetMethodName("msGetConnection").setEnterParameterIndices(new int[]{2}), new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection", "getConnection", "()Ljava/sql/Connection;", 8192)
				.setTargetMethodName("getFromPooledConnection"), new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection", "close", "()V", 14336)
				.setTargetMethodName("closePooled"), new InterceptionDefinition("java/sql/Statement", "setBoolean", "(IZ)V", setterFlags)
				.setTargetMethodName("setBoolean").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setByte", "(IB)V", setterFlags)
				.setTargetMethodName("setByte").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setShort", "(IS)V", setterFlags)
				.setTargetMethodName("setShort").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setInt", "(II)V", setterFlags)
				.setTargetMethodName("setInt").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setLong", "(IJ)V", setterFlags)
				.setTargetMethodName("setLong").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setFloat", "(IF)V", setterFlags)
				.setTargetMethodName("setFloat").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setDouble", "(ID)V", setterFlags)
				.setTargetMethodName("setDouble").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setBigDecimal", "(ILjava/math/BigDecimal;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setString", "(ILjava/lang/String;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setDate", "(ILjava/sql/Date;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setTime", "(ILjava/sql/Time;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setTimestamp", "(ILjava/sql/Timestamp;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;I)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;II)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setURL", "(ILjava/net/URL;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setRowId", "(ILjava/sql/RowId;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setNString", "(ILjava/lang/String;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setSQLXML", "(ILjava/sql/SQLXML;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setDate", "(ILjava/sql/Date;Ljava/util/Calendar;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setTime", "(ILjava/sql/Time;Ljava/util/Calendar;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setTimestamp", "(ILjava/sql/Timestamp;Ljava/util/Calendar;)V", setterFlags)
				.setTargetMethodName("setObject").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;)V", setterFlags)
				.setTargetMethodName("setStream").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;I)V", setterFlags)
				.setTargetMethodName("setStream").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;J)V", setterFlags)
				.setTargetMethodName("setStream").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;)V", setterFlags)
				.setTargetMethodName("setStream").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;I)V", setterFlags)
				.setTargetMethodName("setStream").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;J)V", setterFlags)
				.setTargetMethodName("setStream").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;)V", setterFlags)
				.setTargetMethodName("setStream").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;J)V", setterFlags)
				.setTargetMethodName("setStream").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setUnicodeStream", "(ILjava/io/InputStream;I)V", setterFlags)
				.setTargetMethodName("setStream").setEnterParameterIndices(setterArgs), new InterceptionDefinition("java/sql/Statement", "setNull", "(II)V", setterFlags)
				.setTargetMethodName("setNull").setEnterParameterIndices(new int[]{0}), new InterceptionDefinition("java/sql/Statement", "setNull", "(IILjava/lang/String;)V", setterFlags)
				.setTargetMethodName("setNull").setEnterParameterIndices(new int[]{0})};
	}

	/**
	 * Looks for the physicalConnection_ field declared directly on the object's own runtime class.
	 */
	public void readSqlField(Object object, Class type) {
		if (contextImpl.isActive() && object != null) {
			checkPhysicalConnection(object, object.getClass());
		}
	}

	/**
	 * Same lookup, but on the superclass of the object's runtime class, for wrappers whose field
	 * is declared one level up.
	 */
	public void recordSuperInstance(Object object, Class type) {
		if (contextImpl.isActive() && object != null) {
			checkPhysicalConnection(object, object.getClass().getSuperclass());
		}
	}

	/**
	 * Takes the first element of an argument array that has at least two entries and checks its
	 * superclass for the field. Arrays with fewer entries, or a null first element, are ignored.
	 */
	public void recordFirstArgument(Object object, Class type) {
		if (contextImpl.isActive() && object instanceof Object[]) {
			Object[] arguments = (Object[]) object;
			if (arguments.length >= 2) {
				Object first = arguments[0];
				if (first != null) {
					checkPhysicalConnection(first, first.getClass().getSuperclass());
				}
			}
		}
	}

	@Override
	protected void flushUnpreparedBatch(SqlCall call, BatchInfo info) {
		String text;
		try {
			text = SqlParser.maskLiterals(info.getText(), isEnabled());
		} catch (Throwable e) {
			ProbeLogger.logError(e);
			text = info.getText();
		}
		call.bind(contextImpl, text);
		call.setCount(1);
	}

	/**
	 * getDeclaredField finds only fields declared on this exact class, which is why callers pick
	 * the runtime class or its superclass. A null type, as for the superclass of Object, does
	 * nothing. Any failure, such as a missing field or denied access, is swallowed so the
	 * instrumented call is never disturbed.
	 */
	private void checkPhysicalConnection(Object object, Class type) {
		if (type != null) {
			try {
				Field field = type.getDeclaredField("physicalConnection_");
				try {
					// If the direct call is refused with SecurityException, it is retried inside a
					// privileged action.
					ReflectionUtil.setAccessible(field, true);
				} catch (SecurityException e) {
					AccessController.doPrivileged(new PrivilegedAction<Object>() {
						public Object run() {
							ReflectionUtil.setAccessible(field, true);
							return null;
						}
					});
				}
				Object physical = field.get(object);
				if (physical != null) {
					// The physical connection is recorded in closing mode, the same mode as
					// onCloseHandle.
					recordTracked(physical, null, true);
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Stores the handle in the thread's extraState; a later recordTracked in closing mode on this
	 * thread links it to the connection it sees.
	 */
	public void onOpenHandle(Class type, Object object, Object handle) {
		getThreadState().extraState = handle;
	}

	/**
	 * recordTracked runs while extraState still holds the handle from onOpenHandle, so in closing
	 * mode the handle is linked to this connection before the slot is cleared. Reversing the two
	 * steps would drop that link.
	 */
	public void onCloseHandle(Object object, Class type) {
		StatementState state = getThreadState();
		if (contextImpl.isActive()) {
			recordTracked(object, null, true);
		}
		state.extraState = null;
	}

	/**
	 * Error path: clears the slot so a stale handle cannot be linked to a connection seen later on
	 * the same thread.
	 */
	public void clearHandle(Throwable e, Class type) {
		getThreadState().extraState = null;
	}

	/**
	 * Holds a key for the matching onCloseKey on the same thread.
	 */
	public void onOpenKey(Class type, Object key) {
		getThreadState().pendingRef = key;
	}

	/**
	 * The key is consumed once and cleared before lookupValue runs, so an exception there still
	 * leaves no stale key behind.
	 */
	public void onCloseKey(Object object, Class type) {
		StatementState state = getThreadState();
		Object key = state.pendingRef;
		if (key != null) {
			state.pendingRef = null;
			if (contextImpl.isActive() && object != null) {
				contextImpl.lookupValue(object, key, false, true);
			}
		}
	}

	public void clearKey(Throwable e, Class type) {
		getThreadState().pendingRef = null;
	}

	/**
	 * Uses the same extraState slot as onOpenHandle and onCloseHandle, so either pair overwrites
	 * the other's value on the same thread.
	 */
	public void beginHandle(Class type, Object handle) {
		getThreadState().extraState = handle;
	}

	public void endHandle(Class type) {
		getThreadState().extraState = null;
	}

	/**
	 * While active is set, recordTracked parks the connection in pendingAlt instead of linking it
	 * through extraState; onEnd or onErrorReset clears the flag.
	 */
	public void markSpecial(Class type, Object object) {
		getThreadState().active = true;
	}

	/**
	 * Links the returned object with the connection parked by recordTracked. The finally block
	 * resets the flag and the parked value even if the lookup throws.
	 */
	public void onEnd(Object object, Class type) {
		StatementState state = getThreadState();
		try {
			if (object != null && contextImpl.isActive() && state.pendingAlt != null) {
				contextImpl.lookupValue(object, state.pendingAlt, false, false);
			}
		} finally {
			resetState(state);
		}
	}

	public void onErrorReset(Throwable e, Class type) {
		resetState(getThreadState());
	}

	/**
	 * Clears both fields together, so a later recordTracked on this thread never sees active set
	 * with a stale pendingAlt.
	 */
	private void resetState(StatementState state) {
		state.active = false;
		state.pendingAlt = null;
	}

	/**
	 * Opening path: recordTracked is called with closing false, which gives mode 0 unless the
	 * class name matches isMariaOrDb2.
	 */
	public void onStart(Object object, Class type) {
		if (contextImpl.isActive()) {
			recordTracked(object, type, false);
		}
	}

	/**
	 * Uses closing mode, but skips types whose name starts with the prefix tested here. A null
	 * type or a null type name is still recorded.
	 */
	public void onWeblogicStart(Object object, Class type) {
		if (contextImpl.isActive() && (type == null || type.getName() == null || !type.getName().startsWith("weblogic."))) {
			recordTracked(object, type, true);
		}
	}

	/**
	 * Only objects that JdbcSupport recognizes as connections are removed, unlike removeOnClose,
	 * which removes whatever it is given.
	 */
	public void onDispose(Class type, Object object) {
		if (JdbcSupport.isJdbcConnection(object)) {
			removeTracked(type, object);
		}
	}

	public void removeOnClose(Class type, Object object) {
		removeTracked(type, object);
	}

	/**
	 * Close path. When the context is active and the connection has a control object, the span is
	 * ended and added as a child, unless unwrapAndRecord reports that a wrapped pooled object took
	 * the node instead.
	 */
	protected void removeTracked(Class type, Object connection) {
		if (contextImpl.isActive()) {
			NodeView node = contextImpl.describeValue(connection);
			if (node instanceof ControlObject && !unwrapAndRecord(type, connection, node)) {
				contextImpl.addChild(contextImpl.exitSpanWith((ControlObject) node));
			}
		}
		// This step runs whether or not the context is active, so a close always drops the entry
		// from the map.
		ConnectionData removed = trackedConnections.get(connection);
		if (removed != null) {
			removed.specialRecorded = false;
		}
		trackedConnections.remove(connection);
	}

	/**
	 * Returns true when the close should not end the span. For the first two class names checked,
	 * that is simply when their pooledConnection field is non-null. For the four names after them,
	 * the node is registered under an inner pooled, control or outer object, and the result of
	 * registerIfAbsent decides. Any other name, a null type, a null field value or a reflection
	 * failure gives false.
	 */
	private boolean unwrapAndRecord(Class type, Object connection, NodeView node) {
		if (type != null) {
			String name = type.getName();
			try {
				if (!name.equals("org.mariadb.jdbc.MySQLConnection") && !name.equals("org.mariadb.jdbc.MariaDbConnection")) {
					if (name.equals("oracle.jdbc.driver.LogicalConnection")) {
						Object pooled = ReflectionUtil.getFieldValueOrDefault(connection, type, null, "pooledConnection", null);
						if (pooled != null) {
							return contextImpl.getDataRecorder().registerIfAbsent(pooled, node);
						}
						return false;
					}
					if (name.equals("com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolProxy")) {
						Object wrapped = ReflectionUtil.getFieldValueOrDefault(connection, type, null, "wrappedConnection", null);
						if (wrapped != null) {
							// For this name, two hops are needed: from the proxy to
							// wrappedConnection, then to its pooledConnectionParent.
							Object parent = ReflectionUtil.getFieldValueOrDefault(wrapped, wrapped.getClass(), null, "pooledConnectionParent", null);
							if (parent != null) {
								return contextImpl.getDataRecorder().registerIfAbsent(parent, node);
							}
						}
						return false;
					}
					if (name.equals("org.apache.derby.iapi.jdbc.BrokeredConnection")) {
						Object control = ReflectionUtil.getFieldValueOrDefault(connection, type, null, "control", null);
						if (control != null) {
							return contextImpl.getDataRecorder().registerIfAbsent(control, node);
						}
						return false;
					}
					if (name.equals("org.h2.jdbcx.JdbcXAConnection$PooledJdbcConnection")) {
						// this$0 is the field that holds the enclosing instance of a non-static
						// inner class, so the node is registered under the outer pooled-connection
						// object.
						Object outer = ReflectionUtil.getFieldValueOrDefault(connection, type, null, "this$0", null);
						if (outer != null) {
							return contextImpl.getDataRecorder().registerIfAbsent(outer, node);
						}
						return false;
					}
					if (!name.equals("org.hsqldb.jdbc.JDBCConnection")) {
						return false;
					}
					Object listener = ReflectionUtil.getFieldValueOrDefault(connection, type, null, "poolEventListener", null);
					if (listener == null) {
						return false;
					}
					return contextImpl.getDataRecorder().registerIfAbsent(listener, node);
				}
				return ReflectionUtil.getFieldValueOrDefault(connection, type, null, "pooledConnection", null) != null;
			} catch (Throwable e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Parameter capture needs all four conditions: tracking configured, context active, recording
	 * on, and a statement that JdbcSupport treats as prepared.
	 */
	private boolean isRecordable(Object statement) {
		return trackUnclosed && contextImpl.isActive() && contextImpl.isRecording() && JdbcSupport.isPreparedStatement(statement);
	}

	/**
	 * Stores the literal text null for the index and ignores any other argument, so this target
	 * carries only the parameter index.
	 */
	public void recordIntArg(Class type, Object statement, int index) {
		if (isRecordable(statement)) {
			buildTags(getThreadState(), statement, true).put(index, "null");
		}
	}

	/**
	 * Each setter writes into the statement's tag map under its index, so a second set of the same
	 * index replaces the earlier text.
	 */
	public void recordBooleanArg(Class type, Object statement, int index, boolean value) {
		if (isRecordable(statement)) {
			buildTags(getThreadState(), statement, true).put(index, String.valueOf(value));
		}
	}

	public void recordByteArg(Class type, Object statement, int index, byte value) {
		if (isRecordable(statement)) {
			buildTags(getThreadState(), statement, true).put(index, String.valueOf(value));
		}
	}

	public void recordShortArg(Class type, Object statement, int index, short value) {
		if (isRecordable(statement)) {
			buildTags(getThreadState(), statement, true).put(index, String.valueOf(value));
		}
	}

	public void recordIntValueArg(Class type, Object statement, int index, int value) {
		if (isRecordable(statement)) {
			buildTags(getThreadState(), statement, true).put(index, String.valueOf(value));
		}
	}

	public void recordLongArg(Class type, Object statement, int index, long value) {
		if (isRecordable(statement)) {
			buildTags(getThreadState(), statement, true).put(index, String.valueOf(value));
		}
	}

	public void recordFloatArg(Class type, Object statement, int index, float value) {
		if (isRecordable(statement)) {
			buildTags(getThreadState(), statement, true).put(index, String.valueOf(value));
		}
	}

	public void recordDoubleArg(Class type, Object statement, int index, double value) {
		if (isRecordable(statement)) {
			buildTags(getThreadState(), statement, true).put(index, String.valueOf(value));
		}
	}

	/**
	 * String.valueOf turns a null value into "null"; if the value's toString throws, the
	 * placeholder text is kept instead.
	 */
	public void recordObjectArg(Class type, Object statement, int index, Object value) {
		if (isRecordable(statement)) {
			String s = "<exception in toString>";
			try {
				s = String.valueOf(value);
			} catch (Throwable e) {
			}
			buildTags(getThreadState(), statement, true).put(index, s);
		}
	}

	/**
	 * The stream or reader is never read here; only a placeholder is stored, so capture does not
	 * consume data the driver still needs.
	 */
	public void recordStreamArg(Class type, Object statement, int index, Object value) {
		if (isRecordable(statement)) {
			buildTags(getThreadState(), statement, true).put(index, "<stream>");
		}
	}

	/**
	 * Exact class-name match; a null name simply gives false. In recordTracked a match makes an
	 * opening connection special.
	 */
	private static boolean isConnectionPool(String s) {
		return "org.h2.jdbcx.JdbcConnectionPool".equals(s) || "org.hsqldb.jdbc.JDBCPool".equals(s);
	}

	/**
	 * Prefix test, null-safe; in closing mode a match forces a new span even when the connection
	 * already has a value.
	 */
	private static boolean classifySql(String s) {
		return s != null && (s.startsWith("org.mariadb.jdbc") || s.startsWith("com.mysql."));
	}

	/**
	 * Prefix test, null-safe; a match switches recordTracked to mode 1 even on the opening path.
	 */
	private static boolean isMariaOrDb2(String s) {
		return s != null && (s.startsWith("org.mariadb.jdbc") || s.startsWith("com.ibm.db2.jcc"));
	}

	/**
	 * Mode 0 is the opening path and stores ConnectionData; mode 1 is the closing or forced path
	 * and only enters a span. Example: with specialRecording on, an unknown connection arriving
	 * through onStart with a class name matching isConnectionPool gives mode 0 and special true.
	 * The first block stores data whose specialEvent is its open event, and the second block then
	 * replaces specialEvent with a fresh span.
	 */
	private void recordTracked(Object connection, Class type, boolean closing) {
		if (JdbcSupport.isJdbcConnection(connection)) {
			String className = type == null ? null : type.getName();
			int mode = !closing && !isMariaOrDb2(className) ? 0 : 1;
			boolean recordNames = specialRecording;
			boolean special = mode == 0 && recordNames && isConnectionPool(className);
			int isMysql = mode != 0 && classifySql(className) ? 1 : 0;
			ConnectionData data = null;
			// A connection the context already knows is skipped here, except when isMysql forces a
			// new span in mode 1.
			if (isMysql != 0 || contextImpl.lookupValueQuiet(connection) == null) {
				if (mode != 0) {
					String url = safeJdbcUrl(connection);
					contextImpl.addChild(contextImpl.enterNamedSpan(null, url, connection));
				} else if (contextImpl.isRecording()) {
					// Entries are stored only while recording, so writeSpecialData and
					// getOpenEventCreator see only connections opened during recording.
					data = new ConnectionData((DurationEvent) contextImpl.enterNamedSpan(safeJdbcUrl(connection)), connection.getClass()
							.getName(), recordNames, special);
					trackedConnections.put(connection, data);
				}
			}
			// With specialRecording on, every mode-0 connection ends up in the map. If the first
			// block stored nothing, this creates an entry flagged specialRecorded, replacing any
			// entry the map already held.
			if (recordNames && mode == 0) {
				if (data == null) {
					ConnectionData newData = new ConnectionData((DurationEvent) contextImpl.enterNamedSpan(safeJdbcUrl(connection)), connection
							.getClass().getName(), true, special);
					trackedConnections.put(connection, newData);
				} else if (special) {
					data.specialEvent = (DurationEvent) contextImpl.enterNamedSpan(safeJdbcUrl(connection));
				}
			}
			StatementState state = getThreadState();
			// The parked connection waits for onEnd; otherwise, only in mode 1 and with a handle
			// present, the handle is linked right away.
			if (state.active) {
				state.pendingAlt = connection;
			} else if (state.extraState != null && mode != 0) {
				contextImpl.lookupValue(state.extraState, connection, false, false);
			}
		}
	}

	/**
	 * Returns the JDBC URL. On any failure it returns an empty string so
	 * that event creation still proceeds.
	 */
	private String safeJdbcUrl(Object connection) {
		try {
			return JdbcSupport.getJdbcUrl(connection);
		} catch (Throwable e) {
			return "";
		}
	}

	@Override
	public void setConfiguration(BaseConfig config, InstrumentationState instrumentationState, boolean flag) {
		super.setConfiguration(config, instrumentationState, flag);
		UnclosedConfig unclosedConfig = (UnclosedConfig) config;
		this.trackUnclosed = unclosedConfig.getTrackUnclosed();
		recordOnlyOnClose = !unclosedConfig.getRecordAtOpen();
		recordClassNames = unclosedConfig.getRecordClassNames();
	}

	@Override
	protected SqlCall createSqlCall(String text, String sqlText, StatementState state) {
		state.sqlText = sqlText;
		return state.pendingCall = new SqlCall(contextImpl, text, 1);
	}

	@Override
	protected boolean supportsSqlParsing() {
		return recordOnlyOnClose;
	}

	@Override
	protected String classifyUnpreparedSql(String sql) {
		return sql;
	}

	@Override
	protected void onStateReleased(StatementState state) {
		state.pendingCall = null;
		state.sqlText = null;
	}

	@Override
	protected SortedMap<Object, String> buildTags(StatementState state, Object statement, boolean create) {
		if (statement == null) {
			return null;
		}
		SortedMap map = (SortedMap) state.getTagMaps().get(statement);
		if (map == null && create) {
			map = new TreeMap<Object, String>(objectComparator);
			state.getTagMaps().put(statement, map);
		}
		return map;
	}

	@Override
	protected void onBatchStep(int kind, StatementState state, SqlCall call, Object statement, Object result, BatchInfo info) {
		DurationEvent event = (DurationEvent) contextImpl.enterSpanAt(state.threadContext, call, kind, result);
		if (contextImpl.isRecording()) {
			if (kind == 1) {
				if (trackUnclosed) {
					event.withDescriptor(contextImpl, call.getName()
							+ appendTags(buildTags(state, statement, false), (StringBuilder) null));
				}
			} else if (kind == 0) {
				if (!recordOnlyOnClose && recordClassNames && state.sqlText != null) {
					event.withDescriptor(contextImpl, state.sqlText);
				}
			} else if (info != null) {
				if (trackUnclosed && info.getTagBuilder() != null) {
					event.withDescriptor(contextImpl, call.getName() + info.getTagBuilder());
				} else if (!recordOnlyOnClose && recordClassNames && info.getText() != null) {
					event.withDescriptor(contextImpl, info.getText());
				}
			}
		}
		event.setThroughput(call.getCount());
		contextImpl.addChild(event);
	}

	@Override
	protected void handleExecution(StatementState state, SqlCall call, Object statement) {
		// The count added is the call's own count rather than one per call, so a call counted as 5
		// adds 5.
		contextImpl.recordEvent(state.threadContext, call);
		// Metric 4 is added as a long.
		totalAmount.addAndGet(call.getTimeOfKind(4));
		totalCount.addAndGet(call.getCount());
	}

	@Override
	protected void onExecutionDiscarded(StatementState state) {
		try {
			Object sqlObject = resolveSqlObject(state, state.statement);
			if (sqlObject != null) {
				contextImpl.finishSpan(state.threadContext, sqlObject);
			}
		} catch (Throwable e) {
		}
	}

	@Override
	protected void onExecutionStep(int kind, StatementState state, Object object) {
		contextImpl.recordValueAt(state.threadContext, object, kind);
	}

	/**
	 * Drains both totals: values[0] receives the count and values[1] the integer average, or
	 * Long.MIN_VALUE when nothing ran. Example: count 4 and amount 1000 give 4 and 250. The values
	 * array needs room for two elements.
	 */
	public void fillTelemetryData(Arguments arguments, long[] values) {
		long count = totalCount.getAndSet(0);
		long amount = totalAmount.getAndSet(0);
		values[0] = count;
		if (count > 0) {
			values[1] = amount / count;
		} else {
			values[1] = Long.MIN_VALUE;
		}
	}

	@Override
	public DataRecorder.CreationInfoSource getOpenEventCreator() {
		return new DataRecorder.CreationInfoSource() {
			@Override
			public ProbeEvent create(Object connection, com.torrenex.agent.base.calltree.ControlObject control) {
				if (contextImpl.isActive() && contextImpl.isRecording()) {
					ConnectionData data = trackedConnections.get(connection);
					if (data != null) {
						// Without special recording the entry is no longer needed. The listener
						// does not queue it because specialRecording is off, while with special
						// recording on the entry stays for writeSpecialData.
						if (!specialRecording) {
							trackedConnections.remove(connection);
						}
						DurationEvent openEvent = data.openEvent;
						openEvent.setExtraData(control);
						contextImpl.addChild(openEvent);
						return openEvent;
					}
				}
				return (ProbeEvent) contextImpl.startSpanWith(getUnrecordedCreationText(connection), control);
			}
		};
	}

	@Override
	public void setRecording(boolean on, boolean first, boolean second) {
		if (on && !recording || on && second && !specialRecording) {
			synchronized (collectedEntries) {
				collectedEntries.clear();
			}
			for (ConnectionData data : trackedConnections.values()) {
				data.specialRecorded = false;
			}
		}
		super.setRecording(on, first, second);
		if (!on) {
			totalCount.set(0);
			totalAmount.set(0);
		}
	}

	@Override
	public SpecialHandler loadSpecial(ExtendedDataInput input, Dictionary dictionary, ObjectResolver resolver, int version)
			throws IOException {
		UnclosedSpecialHandler handler = new UnclosedSpecialHandler();
		handler.load(input, dictionary, resolver, version);
		return handler;
	}

	@Override
	public void writeSpecialData(byte[] buffer, DataRecorder.Writer2 recorder, ProbeDescriptor descriptor, DataOutputStream stream, Cache<Descriptor> cache, long now)
			throws IOException {
		StateDefinition stateDefinition = descriptor.getChildren().get(0);
		NodeHeader.writeHeader(stateDefinition, stream);
		for (Map.Entry entry : trackedConnections.entrySet()) {
			ConnectionData value = (ConnectionData) entry.getValue();
			DurationEvent specialEvent = value.specialEvent;
			if (specialEvent != null) {
				if (now - specialEvent.getStartTime() >= unclosedCutoff) {
					writeConnectionData(buffer, recorder, stateDefinition, stream, cache, now, value, specialEvent, UNCLOSED_EVENT_TYPE);
				}
				continue;
			}

			DurationEvent openEvent = value.openEvent;
			if (value.specialRecorded && openEvent != null && now - openEvent.getStartTime() >= unclosedCutoff && !isClosed(entry.getKey())) {
				writeConnectionData(buffer, recorder, stateDefinition, stream, cache, now, value, openEvent, UNCLOSED_EVENT_TYPE);
			}
		}
		// Runs before the collected list is written, so removals it triggers through the listener
		// land in that list within the same pass.
		trackedConnections.purge();
		synchronized (this.collectedEntries) {
			// The list is not cleared here, so queued rows are written again on each call until
			// setRecording clears them.
			for (ConnectionData data : collectedEntries) {
				writeConnectionData(buffer, recorder, stateDefinition, stream, cache, now, data, data.openEvent, UNCLOSED_COLLECTED_EVENT_TYPE);
			}
		}
		// A false marker ends the rows; UnclosedSpecialHandler.load stops reading on it.
		stream.writeBoolean(false);
	}

	/**
	 * A connection counts as closed once its control object took the end of its close event.
	 */
	private boolean isClosed(Object connection) {
		NodeView node = contextImpl.describeValue(connection);
		return node instanceof ControlObject && ((ControlObject) node).isReadOnly();
	}

	/**
	 * The rows of writeSpecialData read back from a saved snapshot: the state header, then each
	 * row after a true marker until a false one. Written again in the same form.
	 */
	private static class UnclosedSpecialHandler implements SpecialHandler {
		private final List<BaseProbeEvent> events = new ArrayList<BaseProbeEvent>();

		/**
		 * The header must be read first because readEvent decodes each row against it.
		 */
		void load(ExtendedDataInput input, Dictionary dictionary, ObjectResolver resolver, int version) throws IOException {
			NodeHeader header = new NodeHeader(input, version);
			while (input.readBoolean()) {
				events.add(BaseProbeEvent.readEvent(input, dictionary, resolver, header, version));
			}
		}

		/**
		 * Durations and types are written as loaded and not recomputed against now, so a reloaded
		 * snapshot keeps its original ages.
		 */
		public void write(DataOutputStream out, byte[] buffer, DataRecorder.Writer2 writer, StateDefinition state,
				Cache<Descriptor> descriptorCache, long now) throws IOException {
			NodeHeader.writeHeader(state, out);
			for (BaseProbeEvent event : events) {
				out.writeBoolean(true);
				event.writeFields(event.getType(), event.getDuration(), event.getAdditionalData(), out, buffer, state, descriptorCache);
				if (writer != null) {
					writer.recordTelemetry(event);
				}
			}
			out.writeBoolean(false);
		}
	}

	/**
	 * Each row is a true marker followed by the event fields, with the given type, the age as
	 * duration and the class name as the single value. Collected rows pass the open event even
	 * when a special event was set.
	 */
	private static void writeConnectionData(byte[] buffer, DataRecorder.Writer2 recorder, StateDefinition stateDefinition, DataOutputStream stream, Cache<Descriptor> cache, long now, ConnectionData data, DurationEvent event, int type) throws IOException {
		stream.writeBoolean(true);
		event.writeFields(type, now - event.getStartTime(), new Object[]{data.className}, stream, buffer, stateDefinition, cache);
		if (recorder != null) {
			recorder.recordTelemetry(event);
		}
	}

	/**
	 * Value stored per tracked connection. specialEvent is set only for special connections, and
	 * specialRecorded decides whether the removal listener queues the entry as collected.
	 */
	private static class ConnectionData {
		private DurationEvent openEvent;
		private DurationEvent specialEvent;
		private boolean specialRecorded;
		private String className;

		public ConnectionData(DurationEvent openEvent1, String className1, boolean specialRecorded1, boolean special) {
			this.openEvent = openEvent1;
			this.className = className1;
			this.specialRecorded = specialRecorded1;
			if (special) {
				this.specialEvent = openEvent1;
			}
		}

		@Override
		public String toString() {
			return "ConnectionData{" +
					"openEvent=" + openEvent +
					", specialRecorded=" + specialRecorded +
					", className='" + className + '\'' +
					'}';
		}
	}
}
