/*
 * Lets the telemetry selector save its telemetries as named TelemetrySets and add saved sets back,
 * by plugging a converter and set factory into SetSupport. NODE_CONVERTER turns telemetry tree
 * nodes into MBeanTelemetryConfig objects and turns configs into new TelemetryConfigNodes. Saved
 * sets are loaded from the application's remote service, and createSet builds a TelemetrySet from
 * a name and a collection of configs.
 */
package com.torrenex.web.config.recording.telemetries;

import com.google.common.base.Converter;
import com.torrenex.agent.config.telemetry.MBeanTelemetryConfig;
import com.torrenex.data.config.sets.AbstractSet;
import com.torrenex.data.config.sets.TelemetrySet;
import com.torrenex.web.common.selector.Selector;
import com.torrenex.web.common.selector.sets.SetSupport;

import java.rmi.RemoteException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Controller to manage telemetry sets.
 *
 */
public class TelemetrySetSelector extends SetSupport {

	/**
	 * Forward conversion accepts only TelemetryConfigNode, since any other node fails the cast;
	 * backward conversion wraps a config in a new node.
	 */
	private static final Converter<TelemetryNode, MBeanTelemetryConfig> NODE_CONVERTER = new Converter<TelemetryNode, MBeanTelemetryConfig>() {

		@Override
		protected MBeanTelemetryConfig doForward(@NotNull TelemetryNode node) {
			return ((TelemetryConfigNode) node).getTelemetryConfig();
		}

		@Override
		protected TelemetryNode doBackward(@NotNull MBeanTelemetryConfig config) {
			return new TelemetryConfigNode(config);
		}
		
	};

	/**
	 * Constructs a new {@link TelemetrySetSelector}.
	 * 
	 * @param selector
	 *            {@link Selector} to grab the selected items from
	 */
	public TelemetrySetSelector(Selector<TelemetryNode> selector) {
		// The selector passed in is the source of the selected nodes, which the converter maps to
		// configs.
		super(selector, NODE_CONVERTER);
	}

	protected TelemetrySet createTelemetrySet(String name, Collection<MBeanTelemetryConfig> items) {
		return new TelemetrySet(name, items);
	}

	@Override
	public String getLabel() {
		return "The telemetries in the selected set will be added to the JVM group config."; // $NON-NLS-1$
	}

	@Override
	public String getPluralLabel() {
		return "You can add saved telemetry sets to other JVM group configs."; // $NON-NLS-1$
	}

	@Override
	@SuppressWarnings("nls")
	public String getItemName(boolean plural) {
		return plural ? "telemetry sets" : "telemetry set";
	}

	@Override
	public Collection<? extends TelemetrySet> loadSets() throws RemoteException {
		return getApplication().getRemoteService().getTelemetrySets();
	}

	@Override
	public Class<TelemetrySet> getSetClass() {
		return TelemetrySet.class;
	}

	/**
	 * The raw collection is passed through unchecked, so it must already hold MBeanTelemetryConfig
	 * elements for the TelemetrySet.
	 */
	@Override
	protected AbstractSet createSet(String name, Collection items) {
		return createTelemetrySet(name, items);
	}
}
