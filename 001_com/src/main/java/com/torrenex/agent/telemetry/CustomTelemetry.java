/*
 * Samples a metric by reflectively calling a method and scaling its result, with name and line
 * taken from the MetricDef. writeExtra sends the annotation's format only when it differs from
 * UnitCodes.DEFAULT_FORMAT.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.annotation.MetricDef;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Method;

class CustomTelemetry extends Telemetry {

    private Method method;
    private MetricDef telemetry;
    private boolean unformatted;

    CustomTelemetry(Method method, MetricDef telemetry) {
        super(telemetry.value(), telemetry.line());
        this.method = method;
        this.telemetry = telemetry;
        // Computed once, so writeExtra only checks a flag on every sample.
        unformatted = UnitCodes.sameMetricSpec(telemetry.format(), UnitCodes.DEFAULT_FORMAT);
    }

    @Override
    public String toString() {
        return "CustomTelemetry{" +
                "name=" + getName() +
                ", method=" + method +
                ", telemetry=" + telemetry +
                '}';
    }

    @Override
    protected long sample() throws Throwable {
        // invoke(null) with no arguments requires a static, parameterless method. A thrown
        // exception reaches Telemetry.write, which logs it and skips the record.
        return toScaledValue(method.invoke(null));
    }

    @Override
    protected int getType() {
        // Type code written with every record and compared in equals, so it separates these from
        // other Telemetry subclasses of the same name.
        return 10;
    }

    @Override
    protected LogCategory2 getCategory() {
        return LogCategory2.COMMON;
    }

    @Override
    protected void writeExtra(DataOutput os) throws IOException {
        if (unformatted) {
            os.writeBoolean(false);
        } else {
            os.writeBoolean(true);
            // Field order here must match what TelemetryFormat reads.
            os.writeByte(UnitCodes.unitToCode(telemetry.format().value()));

            os.writeInt(telemetry.format().scale());
            os.writeBoolean(telemetry.format().stacked());
            os.writeBoolean(telemetry.format().groupAverage());
        }
    }
}
