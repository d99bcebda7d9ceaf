/*
 * Payload that keeps its children in a map from each child to itself, so a child equal in type,
 * description and server to a stored one can be found by lookup. add and addFrom merge a matching
 * child's count and time into the stored instance, while addChild replaces it. addFrom builds each
 * child by populating a shared base payload from a metric and storing a copy, with its strings
 * optionally remapped. The map is created lazily, and the children take part in key collection,
 * serialization through getChildren, and reset.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.base.metrics.Metric;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AggregatingPayload extends Payload
{
    /**
     * Null until the first child is added; getChildren then returns null, which Payload.write
     * sends as zero children.
     */
    private Map<Payload, Payload> children;

    @Override
    public Collection<Payload> getChildren()
    {
        return children == null ? null : children.keySet();
    }

    @Override
    public void addChild(Payload child)
    {
        if (children == null)
            children = new HashMap<Payload, Payload>(5);
        // HashMap.put keeps an existing equal key object and only swaps the value, so removing
        // first makes the new instance the key as well, and getChildren's keySet then yields it
        // rather than the old one.
        children.remove(child);
        children.put(child, child);
    }

    public void add(Payload pl)
    {
        if (children == null)
            children = new HashMap<Payload, Payload>(5);

        // When no equal child exists, pl itself is stored and becomes the child; otherwise only
        // its count and time are added to the stored instance and pl is not kept.
        Payload existing = children.get(pl);
        if (existing == null)
        {
            children.put(pl, pl);
        }
        else
        {
            existing.merge(pl);
        }
    }

    /**
     * Like add(Payload), but stores a copy, mapped by the given mapper if there is one.
     */
    private void addMapped(Payload pl, StringMapper mapper)
    {
        // children must already exist here; addFrom creates the map before calling.
        Payload existing = children.get(pl);
        if (existing == null)
        {
            // A copy is stored because addFrom repopulates the same base object for every metric,
            // so storing it directly would let the next metric overwrite this child.
            Payload copy = pl.copy();
            if (mapper != null)
                copy.mapStrings(mapper);
            children.put(copy, copy);
        }
        else
        {
            existing.merge(pl);
        }
    }

    public void addFrom(Collection<? extends Metric> metrics, Payload base, StringMapper mapper)
    {
        // Null or empty input returns before the map is created, so children may stay null.
        if (metrics == null || metrics.size() == 0)
            return;

        if (children == null)
        {
            children = new HashMap<Payload, Payload>(metrics.size());
        }

        for (Metric m : metrics)
        {
            // populateFrom fills base in place with a null server and returns it; a new key is
            // copied by addMapped, and a known key only merges its numbers.
            addMapped(base.populateFrom(m, null), mapper);
        }
    }

    @Override
    public int collectKeys(Map<String, Integer> keys, int index)
    {
        if (children != null)
        {
            // Children claim indexes before this payload's own description and server.
            for (Payload child : children.keySet())
                index = child.collectKeys(keys, index);
        }
        return super.collectKeys(keys, index);
    }

    @Override
    public void reset()
    {
        super.reset();
        // Children are zeroed but stay in the map, so their keys remain for the next round of
        // merges.
        if (children != null)
            for (Payload child : children.values())
                child.reset();
    }

    public void clearChildren()
    {
        // clear keeps the map itself, so getChildren afterwards returns an empty set instead of
        // null.
        if (children != null)
            children.clear();
    }
}
