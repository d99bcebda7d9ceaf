package com.torrenex.agent.profiler;

import java.util.HashSet;
import java.util.Set;

/**
 * The labels are the external names; FeatureSet matches them exactly, case included.
 */
public enum AgentFeature {

	PERSISTENCE("persistence"),
	JDBC("jdbc"),
	JMS("jms"),
	JNDI("jndi"),
	SERVLET("servlet"),
	RMI("rmi"),
	HTTP("http"),
	REMOTE_EJB("remoteEjb"),
	HIBERNATE_3("hibernate3"),
	HIBERNATE_4("hibernate4"),
	ECLIPSE_LINK("eclipseLink"),
	OPEN_JPA("openJpa"),
	MONGO_DB("mongoDb"),
	CASSANDRA("cassandra"),
	HBASE("hbase"),
	LOGGING("logging"),
	MBEAN("mbean");

	public static class FeatureSet {

		private final Set<AgentFeature> features = new HashSet<AgentFeature>();

		/**
		 * Unknown labels are ignored; any feature whose label is absent counts as enabled.
		 */
		public FeatureSet(Set<String> labels) {
			for (AgentFeature f : AgentFeature.values()) {
				if (labels.contains(f.getLabel())) {
					features.add(f);
				}
			}
		}

		/**
		 * Returns the live set, so changes made through it alter isEnabled results.
		 */
		public Set<AgentFeature> getFeatures() {
			return features;
		}

		public boolean isEnabled(AgentFeature feature) {
			return !features.contains(feature);
		}

	}

	private final String label;

	private AgentFeature(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

}
