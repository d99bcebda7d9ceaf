/*
 * Base class for a sampled metric. write calls sample() and, only when it succeeds, emits a record
 * of true, type, name, value and, for V2 peers, the subclass's writeExtra. A failed sample writes
 * nothing at all. toScaledValue turns a numeric result into a long in hundredths, and equals and
 * hashCode use only type and name.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolVersion;

import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;

abstract class Telemetry {

    private String name;

    public Telemetry(String value, String line) {
        this.name = UnitCodes.joinFields(value, line);
    }

    protected abstract long sample() throws Throwable;

    protected abstract int getType();

    protected abstract LogCategory2 getCategory();

    public String getName() {
        return name;
    }

    public void write(ProtocolContext context, DataOutput os) throws IOException {
        long value;
        try {
            value = sample();
        } catch (SampleException e) {
            return;
        } catch (Throwable t) {
            LogFacade.log(getCategory(), 0, true, t);
            return;
        }
        os.writeBoolean(true);
        os.writeInt(getType());
        os.writeUTF(name);
        os.writeLong(value);
        // Gated on the same version check AdditionalData uses when reading, so both sides agree on
        // whether the extra fields are present.
        if (context.supports(ProtocolVersion.V2)) {
            writeExtra(os);
        }
    }

    /**
     * The default writes false, telling the reader that no format follows.
     */
    protected void writeExtra(DataOutput os) throws IOException {
        os.writeBoolean(false);
    }

    // values are transmitted with two decimal places
    protected long toScaledValue(Object value) throws SampleException {
        long result;
        if (value instanceof Number) {
            Number number = (Number) value;
            if (number instanceof Double || number instanceof Float) {
                // Casting truncates toward zero, so 1.234 becomes 123; a BigDecimal 1.239 also
                // becomes 123, and an integer 5 becomes 500.
                result = (long) (number.doubleValue() * 100.0);
            } else if (number instanceof BigDecimal) {
                result = ((BigDecimal) number).movePointRight(2).longValue();
            } else {
                result = number.longValue() * 100L;
            }
        } else {
            // A null or non-numeric result is logged with its class and then rejected, so write
            // emits nothing for this sample.
            LogFacade.log(getCategory(), 1, true, "no number value for %s: %s\n", this, value == null ? "<null>" : value.getClass());
            throw new SampleException();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Telemetry)) {
            return false;
        }

        Telemetry that = (Telemetry) o;

        if (getType() != that.getType()) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + getType();
        return result;
    }

    protected static class SampleException extends Exception {
    }
}
