package com.torrenex.agent.base.probes;

import com.torrenex.agent.base.calltree.ProbeDescriptor;
import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.TelemetryFiller;
import com.torrenex.agent.base.interception.BaseContext;
import com.torrenex.agent.base.interception.params.InterceptedMethod;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the probes that wrap a user probe class: it keeps the probe's telemetry methods and
 * samples them from the probe class for the telemetry of its context.
 */
public abstract class BaseProbe extends BaseInterceptor implements TelemetryFiller {

	private final List<InterceptedMethod> telemetries = new ArrayList<InterceptedMethod>();

	protected BaseProbe() {
		super(true);
	}

	/**
	 * The user probe class the telemetry methods are read from; null once it was unloaded.
	 */
	protected abstract Class getProbeClass();

	/**
	 * Text describing a control object that was created while nothing was recorded; null when the
	 * probe class gives none. Generated and reflective probes override it.
	 */
	public String getUnrecordedCreationText(Object item) {
		return null;
	}

	public List<InterceptedMethod> getTelemetries() {
		return telemetries;
	}

	/**
	 * Calls each telemetry method (public static, no parameters) and stores its value, scaled by
	 * the method's multiplier, at the method's position in target. A method that cannot be
	 * resolved leaves its slot unchanged.
	 */
	@Override
	public void fillTelemetryData(BaseContext ctx, long[] target) {
		Class probeClass = getProbeClass();
		for (int i = 0; i < telemetries.size() && i < target.length; i++) {
			InterceptedMethod telemetry = telemetries.get(i);
			Method method = telemetry.resolveMethod(probeClass);
			if (method != null) {
				try {
					Object value = method.invoke(null);
					if (value instanceof Number) {
						target[i] = scale((Number) value, telemetry.getMultiplier());
					}
				} catch (Throwable t) {
					ErrorReporter.handleError(t);
				}
			}
		}
	}

	static long scale(Number value, int multiplier) {
		if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
			return Math.round(value.doubleValue() * multiplier);
		}
		return value.longValue() * multiplier;
	}

	/**
	 * Registers the constants of the enum that lists a probe's event types as the value names of
	 * the descriptor and returns their indices. Without an enum (null or Enum itself) no names are
	 * registered and the result is empty.
	 */
	public static int[] configureCustomTypes(ProbeDescriptor metaData, Class<? extends Enum> types) {
		if (types == null || types == Enum.class) {
			return new int[0];
		}
		Enum[] constants = types.getEnumConstants();
		String[] names = new String[constants.length];
		int[] indices = new int[constants.length];
		for (int i = 0; i < constants.length; i++) {
			names[i] = constants[i].toString();
			indices[i] = i;
		}
		metaData.setValues(names);
		return indices;
	}
}
