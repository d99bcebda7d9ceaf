/*
 * Built-in probe kinds. Each constant carries an internal name, a negative numeric type, a display
 * name, an id, a one-character graph code, a telemetry id and an optional default graph
 * description. HTTP_CLIENT is the one constant built with the long constructor, as asynchronous
 * and requiring protocol V7. The other constants get false and V1 through the short constructor.
 * Lookups by type and graph character use maps that a static block fills after the constants
 * exist. Lookups by name, id and telemetry id scan values() and return null when nothing matches.
 * read and write transfer no bytes.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashIdMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public enum TorrenexProbe implements ProtocolMessage {

	JDBC("builtin.JdbcProbe", -1, "JDBC", "jdbc", 'a', "db", "JDBC"), PERSISTENCE("builtin.PersistenceProbe", -14,
			"JPA/Hibernate", "jpaHibernate", 'b', "pe", null), MONGO_DB("builtin.MongoDbProbe", -35, "Mongo DB", "mongodb",
			'e', "mo", "MongoDB"), CASSANDRA("builtin.CassandraProbe", -36, "Cassandra", "cassandra", 'f',
			"ca", "Cassandra"), HBASE("builtin.HbaseProbe", -37, "HBase", "hbase", 'g', "hb", "HBase"), HTTP_CLIENT(
			"builtin.HttpClientProbe", -21, "HTTP Client", "http", 'h', "ht", "HTTP Client", true, ProtocolVersion.V7);

	/**
	 * Prepended to each constant's suffix, so JDBC's "db" becomes the telemetry id "pdb".
	 */
	public static final String TELEMETRY_MAIN_ID_PREFIX = "p";

	/**
	 * Enum static fields are initialized after the constants, so these maps are still null while
	 * any constructor runs and must not be touched there.
	 */
	private static Cache<TorrenexProbe> graphCharToProbe = new HashIdMap<TorrenexProbe>();
	private static Cache<TorrenexProbe> typeToProbe = new HashIdMap<TorrenexProbe>();

	static {
		// Each constant is entered under its probe type and its graph character; a duplicate key
		// would leave the later constant in the map.
		for (final TorrenexProbe torrenexProbe : values()) {
			TorrenexProbe.typeToProbe.put(torrenexProbe.getProbeType(), torrenexProbe);
			TorrenexProbe.graphCharToProbe.put(torrenexProbe.getGraphChar(), torrenexProbe);
		}
	}

	/**
	 * For example, "pmo" finds MONGO_DB, while a bare suffix such as "mo" or a null argument finds
	 * nothing and returns null.
	 */
	public static TorrenexProbe getByTelemetryMainId(final String telemetryMainId) {
		for (final TorrenexProbe torrenexProbe : values()) {
			if (torrenexProbe.getTelemetryMainId().equals(telemetryMainId)) {
				return torrenexProbe;
			}
		}
		return null;
	}

	/**
	 * For example, -21 finds HTTP_CLIENT.
	 */
	public static TorrenexProbe getByType(final int probeType) {
		return TorrenexProbe.typeToProbe.get(probeType);
	}

	public static TorrenexProbe getByGraphChar(final char graphChar) {
		return TorrenexProbe.graphCharToProbe.get(graphChar);
	}

	/**
	 * Matches the constant name exactly, so "JDBC" matches and "jdbc" does not; getById would
	 * match "jdbc".
	 */
	public static TorrenexProbe getByName(final String name) {
		for (final TorrenexProbe torrenexProbe : values()) {
			if (torrenexProbe.name().equals(name)) {
				return torrenexProbe;
			}
		}
		return null;
	}

	public static TorrenexProbe getById(final String id) {
		for (final TorrenexProbe torrenexProbe : values()) {
			if (torrenexProbe.getId().equals(id)) {
				return torrenexProbe;
			}
		}
		return null;
	}

	private final String probeName;
	private final int probeType;
	private final String verbose;
	private final String id;
	private char graphChar;
	private String telemetryMainId;

	private final String graphDefaultDescription;

	private final boolean async;

	private final ProtocolVersion protocolRequirement;

	private TorrenexProbe(final String probeName, final int probeType, final String verbose, final String id,
			final char graphChar, final String telemetryMainIdSuffix, final String graphDefaultDescription) {
		// Defaults for the short form: not asynchronous and protocol V1.
		this(probeName, probeType, verbose, id, graphChar, telemetryMainIdSuffix, graphDefaultDescription, false,
				ProtocolVersion.V1);
	}

	private TorrenexProbe(final String probeName, final int probeType, final String verbose, final String id,
			final char graphChar, final String telemetryMainIdSuffix, final String graphDefaultDescription,
			final boolean async, final ProtocolVersion protocolRequirement) {
		this.probeName = probeName;
		this.probeType = probeType;
		this.verbose = verbose;
		this.id = id;
		this.graphChar = graphChar;
		// Concatenates the prefix and the suffix, for example "p" + "hb" gives "phb" for HBASE.
		this.telemetryMainId = TELEMETRY_MAIN_ID_PREFIX + telemetryMainIdSuffix;
		this.graphDefaultDescription = graphDefaultDescription;
		this.async = async;
		this.protocolRequirement = protocolRequirement;
	}

	/**
	 * False only for PERSISTENCE, the one constant built with a null default description.
	 */
	public boolean isShowInGraph() {
		return this.graphDefaultDescription != null;
	}

	public char getGraphChar() {
		return this.graphChar;
	}

	public String getTelemetryMainId() {
		return this.telemetryMainId;
	}

	public String getProbeName() {
		return this.probeName;
	}

	public int getProbeType() {
		return this.probeType;
	}

	public boolean isAsync() {
		return this.async;
	}

	public String getVerbose() {
		return this.verbose;
	}

	public String getId() {
		return this.id;
	}

	@Override
	public void read(final ProtocolContext protocolContext, final DataInputStream inputStream) throws IOException {
	}

	@Override
	public void write(final ProtocolContext protocolContext, final DataOutputStream outputStream) throws IOException {
	}

	/**
	 * Per constant: V7 for HTTP_CLIENT and V1 for the others.
	 */
	@Override
	public ProtocolVersion getProtocolRequirement() {
		return this.protocolRequirement;
	}

	/**
	 * Returns a new default ProbeConfig on each call, with record and sampleRecord both true.
	 */
	public ProbeConfig createProbeRecordingOptions() {
		return new ProbeConfig();
	}

	public String getVerboseGraphDescription(final String graphDescription) {
		// A non-null argument is returned unchanged. With null, the constant's default is used,
		// which is still null for PERSISTENCE.
		return graphDescription == null ? this.graphDefaultDescription : graphDescription;
	}
}
