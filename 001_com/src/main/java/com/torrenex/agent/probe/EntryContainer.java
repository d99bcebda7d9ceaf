package com.torrenex.agent.probe;

import java.util.Collection;

/**
 * Interface for objects containing entries.
 */
public interface EntryContainer
{
    /**
     * The wildcard bound lets implementations return collections of EntryFactory subtypes. Callers
     * can only read from them.
     */
    public Collection<? extends EntryFactory> getEntries();
}
