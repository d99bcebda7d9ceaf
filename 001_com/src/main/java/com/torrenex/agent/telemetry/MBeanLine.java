package com.torrenex.agent.telemetry;

import com.torrenex.agent.base.mbean.MBeanRegistry;
import com.torrenex.agent.base.mbean.ValueConverter;
import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.config.telemetry.MBeanLineConfig;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * A telemetry line read from an MBean attribute: the attribute path names the attribute and the
 * keys inside its value (see ValueConverter.splitAttributePath).
 */
class MBeanLine extends Telemetry {
    private final ObjectName objectName;
    private final String[] attributePath;

    MBeanLine(String telemetryName, MBeanLineConfig config) throws MalformedObjectNameException {
        super(telemetryName, config.getLineName());
        this.objectName = ObjectName.getInstance(config.getBeanName());
        this.attributePath = ValueConverter.splitAttributePath(config.getAttributePath());
    }

    /**
     * An MBean that is not registered (yet) gives no value for this sample.
     */
    @Override
    protected long sample() throws Throwable {
        MBeanServer server = MBeanRegistry.findServer(objectName);
        if (server == null) {
            throw new SampleException();
        }
        Object value = server.getAttribute(objectName, attributePath[0]);
        for (int i = 1; i < attributePath.length && value != null; i++) {
            value = ValueConverter.getPathValue(value, attributePath[i]);
        }
        return toScaledValue(value);
    }

    @Override
    protected int getType() {
        // 10 is a method telemetry (CustomTelemetry); MBean lines are sent as 11.
        return 11;
    }

    @Override
    protected LogCategory2 getCategory() {
        return LogCategory2.MBEAN;
    }

    @Override
    public String toString() {
        return "MBeanLine{name=" + getName() + ", objectName=" + objectName + '}';
    }
}
