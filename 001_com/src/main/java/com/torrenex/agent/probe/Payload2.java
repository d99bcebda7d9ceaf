/*
 * Aggregating payload with an extra vm string that joins type, description and server in equality,
 * hashing and ordering, so two payloads that differ only in vm stay separate children in a map.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.util.ClassNames;

import org.jetbrains.annotations.NotNull;

/**
 * A Payload with an additional VM dimension.
 */
public class Payload2 extends AggregatingPayload
{
    private String vm;

    public void setVm(String vm)
    {
        this.vm = vm;
    }

    public String getVm()
    {
        return vm;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        // getClass rather than instanceof means a Payload2 equals only an object of exactly the
        // same class; the inherited check then compares the base key before vm.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        Payload2 that = (Payload2)o;

        if (vm != null ? !vm.equals(that.vm) : that.vm != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Extends the base key hash with vm in the same 31-multiplier pattern, consistent with
        // equals.
        int result = super.hashCode();
        result = 31 * result + (vm != null ? vm.hashCode() : 0);
        return result;
    }

    @Override
    public int compareByKey(@NotNull Payload pl)
    {
        int cmp = super.compareByKey(pl);
        // vm breaks ties only when the other payload is also a Payload2; against a plain Payload
        // with the same base key the result stays 0.
        if (cmp == 0 && pl instanceof Payload2)
        {
            String v1 = vm;
            String v2 = ((Payload2)pl).getVm();
            cmp = ClassNames.compareNullSafe(v1, v2);
        }
        return cmp;
    }

    @Override
    public String toString()
    {
        return "TorrenexPayloadWithVM{" + "vm='" + vm + '\'' + "} " + super.toString();
    }

    @Override
    public int compareTo(@NotNull Object o)
    {
        return compareByKey((Payload)o);
    }
}
