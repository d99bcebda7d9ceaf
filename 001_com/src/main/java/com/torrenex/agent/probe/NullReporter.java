/*
 * Interceptor whose enter, exit and exception-exit callbacks do nothing. It is enabled for every
 * class name, always reports itself suspended, returns 0 as its id, and builds its probe tag from
 * "N" followed by its index formatted by formatInt. The index is fixed at construction; the public
 * static defaultLevel starts at 1 and is not read by this class.
 */
package com.torrenex.agent.probe;

import com.torrenex.agent.base.flags.BaseInterceptor;
import com.torrenex.agent.base.interception2.AbstractInterceptor;

public class NullReporter extends AbstractInterceptor
{
    public static int defaultLevel = 1;
    
    private final int index;

    public NullReporter(BaseInterceptor data, int index)
    {
        super(data);
        this.index = index;
    }
    
    @Override
    protected String probeTag()
    {
        return "N" + formatInt(index);
    }

    @Override
    public boolean isSuspended()
    {
        return true;
    }

    @Override
    public int getId()
    {
        return 0;
    }

    @Override
    public boolean isEnabledFor(String className)
    {
        return true;
    }
    
    @Override
    public void onEnter(Object instance, Class selfClass, String className, String methodName, String methodDescriptor, Object[] args)
    { 
    }

    @Override
    public void onExit(Class selfClass, String className, String methodName, String methodDescriptor, Object retVal)
    {
    }
    
    @Override
    public void onExceptionExit(Class selfClass, String className, String methodName, String methodDescriptor, Throwable exception)
    {
    }
}
