/*
 * Static entry points that forward to agent singletons: asking for a class to be retransformed,
 * reading the current call-tree path, recording a time against a path, and creating an injecting
 * filter. Each forwarding method except getInjectionFilter catches any Throwable and logs it
 * through AgentConstants, so a failure inside the agent does not reach the calling code.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.AgentConstants;
import com.torrenex.agent.CallTreeRegistry;
import com.torrenex.agent.instrument.InstrumentationManager;
import com.torrenex.agent.servers.servlet.InjectingFilter;

/**
 * Static entry points called by instrumented code.
 */
public class SystemCallee {
	
    public static volatile Object connectedBuffer;
    
    /**
     * Without a flag this behaves as the two-argument form with includeSubclasses false.
     */
    public static void __ejt_register(Class clazz){
    	try{
    		InstrumentationManager.getInstance().retransformClass(false,clazz);
    	} catch (Throwable t){
    		AgentConstants.logError(t);
    	}
    }
    
    public static void __ejt_register(boolean includeSubclasses, Class clazz){
    	try{
    		InstrumentationManager.getInstance().retransformClass(includeSubclasses,clazz);
    	} catch (Throwable t){
    		AgentConstants.logError(t);
    	}
    }
    
    /**
     * On any failure the error is logged and an empty path is returned instead of throwing.
     */
    public static String __ejt_getRequestId() {
		try {
			return CallTreeRegistry.getInstance().getCurrentPath();
		} catch (Throwable t) {
    		AgentConstants.logError(t);
    		return "";
		}
	}
    
    public static void __ejt_loadTime(String path, long time) {
		try {
			CallTreeRegistry.getInstance().recordTime(path, time);
		} catch (Throwable t) {
    		AgentConstants.logError(t);
		}
    }
    
    /**
     * Unlike the other methods here there is no catch, so an exception from create reaches the
     * caller.
     */
    public static Object getInjectionFilter(ClassLoader classLoader, Object autoStart){
        return InjectingFilter.FilterFactory.create(classLoader,autoStart);
    }
}
