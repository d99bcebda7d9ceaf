package com.torrenex.agent.probe;

import com.torrenex.agent.instrumentation.ClassBuilder;
import com.torrenex.agent.instrumentation.ClassStructure;
import com.torrenex.agent.instrumentation.Context;
import com.torrenex.agent.loader.ClassSource;

public interface EntryFactory
{
    public String [] getNames();

    /**
     * Creates the instrumentation context for one entry type of the given class structure.
     */
    public Context createEntry(String type, ClassStructure structure, ClassBuilder bcl, ClassSource classSource);
}
