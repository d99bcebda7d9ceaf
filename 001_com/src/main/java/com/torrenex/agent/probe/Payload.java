/*
 * Measurement keyed by type, description and server that carries a count and a time, which merge
 * adds up and reset zeroes. Equality, hashing and ordering use only the key, so hash maps of
 * payloads, as in AggregatingPayload, fold measurements with the same key together. Serialization
 * writes the key strings as integer indexes from a lookup map held in the protocol context under
 * "payloadLookupMap", which collectKeys fills on the writing side before write runs; children
 * follow after their count. The base class has no children: getChildren returns null and addChild
 * ignores its argument, so subclasses that keep children override both.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.base.metrics.Metric;
import com.torrenex.agent.serialization.ProtocolContext;
import com.torrenex.agent.serialization.ProtocolMessage;
import com.torrenex.agent.serialization.ProtocolVersion;
import com.torrenex.agent.util.ClassNames;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Holds measured data (count and time) plus that of its children.
 */
public class Payload implements ProtocolMessage, Cloneable, Comparable
{
    /**
     * Maps one string to another; mapStrings applies it to description and server and passes null
     * for either one when it is unset.
     */
    public static interface StringMapper
    {
        String map(String s);
    }

    /**
     * Groups payloads by their type.
     */
    public static Map<Integer, List<Payload>> groupByType(Collection<Payload> payloads)
    {
        // Each list keeps the payloads in the collection's iteration order; an empty collection
        // gives an empty map.
        Map<Integer, List<Payload>> map = new HashMap<Integer, List<Payload>>();

        for (Payload pl : payloads) {
            Integer key = pl.getType();
            List<Payload> list = map.get(key);
            if (list == null) {
                list = new LinkedList<Payload>();
                map.put(key, list);
            }

            list.add(pl);
        }

        return map;
    }

    /**
     * The literal text "<null>" is treated as no server, so setServer stores null in its place.
     */
    private static String nullIfPlaceholder(String s)
    {
        if (s != null && s.equals("<null>"))
        {
            return null;
        }
        return s;
    }

    /**
     * type, description and server together form the key used by equals, hashCode and
     * compareByKey.
     */
    private int type;

    private String description;

    private String server;

    /**
     * count and time take no part in equality; merge sums them and reset sets them back to zero.
     */
    private long count;

    private long time;

    public Payload populate(int type, String description, long count, long time, String server)
    {
        this.type = type;
        this.description = description;
        // Goes through setServer so the "<null>" placeholder becomes null; type and description
        // are stored as given.
        setServer(server);
        this.count = count;
        this.time = time;
        return this;
    }

    public Payload populateFrom(Metric metric, String server)
    {
        setType(metric.getKind());
        setDescription(metric.getName());
        setServer(server);
        setCount(metric.getCount());
        // Real time is multiplied by 1000, so a metric with real time 2500 gives a time of
        // 2,500,000.
        setTime(metric.getRealTime() * 1000);
        return this;
    }

    /**
     * Null means no children; write then sends a child count of 0.
     */
    public Collection<Payload> getChildren()
    {
        return null;
    }

    /**
     * Does nothing here, so children handed to a plain Payload are discarded.
     */
    protected void addChild(Payload child)
    {
    }

    public int getType()
    {
        return type;
    }

    public String getDescription()
    {
        return description;
    }

    public String getServer()
    {
        return server;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setServer(String server)
    {
        this.server = nullIfPlaceholder(server);
    }

    public void setCount(long count)
    {
        this.count = count;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public long getCount()
    {
        return count;
    }

    public long getTime()
    {
        return time;
    }

    public Payload copy()
    {
        try
        {
            // Payload implements Cloneable, so Object.clone succeeds with a field-by-field copy of
            // the same runtime class; reference fields such as a subclass's children map point to
            // the same objects as the original.
            return (Payload)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Payload))
            return false;

        Payload pl = (Payload)o;

        // Only the key fields are compared, in line with hashCode, so two payloads with different
        // counts or times are still equal.
        if (type != pl.type)
            return false;
        if (description != null ? !description.equals(pl.description) : pl.description != null)
            return false;
        if (server != null ? !server.equals(pl.server) : pl.server != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = type;
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (server != null ? server.hashCode() : 0);
        return result;
    }

    public void merge(Payload pl)
    {
        // Adds the other payload's numbers without touching the key: count 2 and time 40 merged
        // with count 3 and time 60 gives count 5 and time 100.
        this.count += pl.count;
        this.time += pl.time;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("type=").append(type);
        sb.append(", description='").append(description).append('\'');
        sb.append(", server=").append(server);
        sb.append(", count=").append(count);
        sb.append(", time=").append(time);
        return sb.toString();
    }

    @Override
    public void read(ProtocolContext ctx, DataInputStream dis) throws IOException
    {
        // On this side the lookup map goes from index to string, the reverse of the map write
        // uses; keys.get returns null for an index without an entry.
        final Map<Integer, String> keys = (Map<Integer, String>)ctx.getAttribute("payloadLookupMap");

        type = dis.readInt();
        description = keys.get(dis.readInt());
        server = keys.get(dis.readInt());
        count = dis.readLong();
        time = dis.readLong();

        // Children are created as plain Payload, so their own children are read from the stream
        // but dropped by the base addChild; this payload keeps its children only if its class
        // overrides addChild.
        int childCount = dis.readInt();
        for (int i = 0; i < childCount; i++)
        {
            Payload child = new Payload();
            child.read(ctx, dis);
            addChild(child);
        }
    }

    @Override
    public void write(ProtocolContext ctx, DataOutputStream dos) throws IOException
    {
        // Every non-null description and server must already be in the map, as collectKeys puts
        // them; a missing string makes keys.get return null, and unboxing it throws
        // NullPointerException.
        final Map<String, Integer> keys = (Map<String, Integer>)ctx.getAttribute("payloadLookupMap");

        dos.writeInt(type);
        // 0 is written for a null string instead of a looked-up index.
        dos.writeInt(description == null ? 0 : keys.get(description));
        dos.writeInt(server == null ? 0 : keys.get(server));
        dos.writeLong(count);
        dos.writeLong(time);

        // The child count comes first, then each child writes itself recursively, matching the
        // loop in read.
        final Collection<Payload> children = getChildren();
        if (children == null)
        {
            dos.writeInt(0);
        }
        else
        {
            dos.writeInt(children.size());
            for (Payload child : children)
            {
                child.write(ctx, dos);
            }
        }
    }

    @Override
    public ProtocolVersion getProtocolRequirement()
    {
        return ProtocolVersion.V1;
    }

    public int collectKeys(Map<String, Integer> keys, int index)
    {
        // Only strings not yet in the map get a new index, each the next free number, and the next
        // free number is returned: starting empty at 1 with description "a" and server "b" gives
        // a=1, b=2 and returns 3, and a later payload with "a" and "c" adds only c=3 and returns
        // 4.
        final String desc = getDescription();
        final String srv = getServer();

        if (desc != null && !keys.containsKey(desc))
            keys.put(desc, index++);

        if (srv != null && !keys.containsKey(srv))
            keys.put(srv, index++);

        return index;
    }

    public int compareByKey(@NotNull Payload pl)
    {
        // Orders by type, then description, then server, with ClassNames.compareNullSafe handling
        // null strings.
        int cmp = type - pl.type;
        if (cmp == 0)
        {
            cmp = ClassNames.compareNullSafe(description, pl.description);
            if (cmp == 0)
            {
                cmp = ClassNames.compareNullSafe(server, pl.server);
            }
        }
        return cmp;
    }

    public void mapStrings(StringMapper mapper)
    {
        // The mapper receives null for an unset description or server, so it must accept null.
        description = mapper.map(description);
        server = mapper.map(server);
    }

    public void reset()
    {
        // The key fields stay, so a reset payload keeps its place in any map that holds it.
        time = 0;
        count = 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Delegates to copy, which calls Object.clone directly, so overriding clone here causes no
        // recursion.
        return copy();
    }

    @Override
    public int compareTo(@NotNull Object o)
    {
        return compareByKey((Payload)o);
    }
}
