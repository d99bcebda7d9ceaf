/*
 * Sends enter, normal-exit and exceptional-exit events to the InterceptionHandler that
 * ProbeRegistry finds under an int key. Each dispatch does nothing while enabled is false or no
 * handler is registered. Any Throwable the handler throws goes to ErrorReporter.handleError and
 * never reaches the caller of the dispatch method.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.flags.ErrorReporter;
import com.torrenex.agent.base.flags.ProbeRegistry;
import com.torrenex.agent.base.interception2.InterceptionHandler;

public class ProbeDispatcher3 {
	
	/**
	 * It starts as false, so every dispatch is a no-op until setEnabled(true) is called.
	 */
	private static boolean enabled = false;
    
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
    
    /**
     * The int is used only as the ProbeRegistry lookup key. The handler receives thiz first, and
     * the other arguments in a different order from this signature.
     */
    public static void dispatchEnter(int className, Class caller, String targetClass, String targetMethod,
            String targetDesc, Object thiz, Object[] args) {
                          
        if (enabled) {
            InterceptionHandler h = ProbeRegistry.findProbe(className);
            if (h != null) {
                try {
                	h.onEnter(thiz, caller, targetClass, targetMethod, targetDesc, args);
                } catch (Throwable t) {
                	ErrorReporter.handleError(t);
                }
                
            }
        }
    }

    public static void dispatchExit(Object value, int className, Class caller, String targetClass, String targetMethod,
            String targetDesc) {
        if (enabled) {
            InterceptionHandler h = ProbeRegistry.findProbe(className);
            if (h != null) {
                try {
					h.onExit(caller, targetClass, targetMethod, targetDesc, value);
				} catch (Throwable t) {
					ErrorReporter.handleError(t);
				}
            }
        }
    }
    
    /**
     * The handler receives the exception that was passed in. This method neither rethrows it nor
     * changes it.
     */
    public static void dispatchError(Throwable thrown, int className, Class caller, String targetClass, String targetMethod,
            String targetDesc) {
        if (enabled) {
            InterceptionHandler h = ProbeRegistry.findProbe(className);
            if (h != null) {
                try {
                	h.onExceptionExit(caller, targetClass, targetMethod, targetDesc, thrown);
                } catch (Throwable t) {
                	ErrorReporter.handleError(t);
                }
               
            }
        }
    }

}
