package com.torrenex.agent.base.interception.params;

import com.torrenex.agent.base.interception.Unit;
import com.torrenex.agent.base.monitor.annotation.Measurement;
import com.torrenex.agent.base.monitor.annotation.Monitored;
import com.torrenex.agent.base.monitor.annotation.Unit2;
import com.torrenex.agent.base.calltree.ProbeDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups measurement methods by measurement name and adds their columns to a probe.
 */
public class MeasurementGrouper {

    /**
     * Insertion order is kept, so groups and their columns come out in the order their first
     * method was added.
     */
    private final Map<String, List<InterceptedMethod>> groups = new LinkedHashMap<String, List<InterceptedMethod>>();

    /**
     * Add the specified method to the list.
     * @param method the measurement method
     */
    public void add(InterceptedMethod method) {
        Monitored spec = method.getSpec();
        List<InterceptedMethod> list = groups.get(spec.name());
        if (list == null) {
            list = new ArrayList<InterceptedMethod>();
            groups.put(spec.name(), list);
        }
        list.add(method);
    }

    /**
     * Re-group the measurement methods to execute all related methods at the same time.
     * 
     * @param probe the probe descriptor to add the columns to
     * @return the new list of all measurement methods with required methods grouped by type
     */
    public Collection<InterceptedMethod> collectMeasurements(ProbeDescriptor probe) {
        // collect the methods group by group
        List<InterceptedMethod> result = new ArrayList<InterceptedMethod>();
        for (List<InterceptedMethod> list : groups.values()) {
            // determine the measurement spec, the name and whether any value is fractional
            Measurement ms = null;
            String name = null;
            boolean fractional = false;
            for (InterceptedMethod method : list) {
                // The first method sets the measurement, and every non-primary method after it
                // replaces it. The last non-primary method in the group therefore wins.
                if (ms == null || !method.isPrimary()) {
                    ms = method.getSpec().measurement();
                }
                // One fractional method makes the whole group fractional.
                if (!fractional) {
                    fractional = method.isFractional();
                }
                name = method.getSpec().name();
            }
            int ds = 0;
            int ps = 0;
            if (ms != null) {

                probe.addBooleanColumn(name, ms.cumulative());

                // ds is the scale stored on each method and ps is the column scale. A fractional
                // PERCENT with scale -1 gives ds 3 and ps 2. A fractional scale of 1 gives ds 2
                // and ps 3. An integer scale of 1 gives ds 0 and ps 1.
                if (fractional) {
                    if (ms.precision() < 0 && ms.unit() == Unit2.PERCENT) {
                        ds = BASE_DIGITS - ms.precision();
                        ps = BASE_DIGITS;
                    } else {
                        ds = BASE_DIGITS;
                        ps = BASE_DIGITS + ms.precision();
                    }
                } else {
                    ps = ms.precision();
                }
            }

            //add the methods and columns
            for (InterceptedMethod method : list) {

                // Every method of a group gets the same scale, so their values are multiplied
                // alike.
                method.setScale(ds);

                Monitored spec = method.getSpec();
                // An empty label falls back to the measurement name.
                probe.addColumn(spec.description().length() == 0 ? spec.name() : spec.description(), toUnit(ms.unit()), ps, "", false);
                result.add(method);
            }
        }

        // mark the probe editable when columns were added
        probe.setEditable(probe.getNextIndex() > 0);

        return result;
    }
    
    private static Unit toUnit(Unit2 otherUnit) {
    	switch (otherUnit) {
		case BYTES: return Unit.BYTES;
		case MICROSECONDS: return Unit.MICROSECONDS;
		case MILLISECONDS: return Unit.MILLISECONDS;
    	case PER_SECOND: return Unit.PER_SECOND;
		case PERCENT: return Unit.PERCENT;
		default:
			return Unit.PLAIN;
		}
    }

    private static final int BASE_DIGITS = 2;

}
